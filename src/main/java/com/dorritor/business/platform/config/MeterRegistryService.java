package com.dorritor.business.platform.config;

import com.product.model.ExpertReponse;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.Collector;
import io.prometheus.client.Histogram;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 记录组件方法调用的 counter、gauge 与 histogram 指标
 */
public class MeterRegistryService {
    private static final Logger log = LoggerFactory.getLogger(MeterRegistryService.class);

    private static final Map<String, Counter> counterMap = new ConcurrentHashMap<>();

    private static final Map<String, AtomicLong> gaugeMap = new ConcurrentHashMap<>();

    private static final Map<String, Histogram> histogramMap = new ConcurrentHashMap<>();


    /**
     * 解析组件：最后一个 "." 之前为组件名，之后为方法名
     */
    public static ExpertReponse<String, String> parseComponent(String methodName) {
        // Examples: "a.b.query" gives code "a.b" and value "query". "query" gives code "query" and
        // value "#". ".query" has its dot at index 0, so the whole string becomes the code and the
        // value is "#". Only non-empty input sets successful to true, and the error text is set on
        // every path.
        ExpertReponse<String, String> response = new ExpertReponse<>();
        response.setError("请求参数为空");

        if (!StringUtils.isEmpty(methodName)) {
            String componentName = "";
            String functionName = "";
            int lastPos = methodName.lastIndexOf(".");
            if (lastPos > 0) {
                componentName = methodName.substring(0, lastPos);
                functionName = methodName.substring(lastPos + 1);
            } else {
                componentName = methodName;
                functionName = "#";
            }

            response.setSuccessful(true);
            response.setCode(componentName);
            response.setValue(functionName);
        }

        return response;
    }

    /**
     * Null or empty methodName records nothing. Otherwise it is split into component and function.
     */
    public static void counter(String methodName, boolean isOut, long elapsed) {
        ExpertReponse<String, String> component = MeterRegistryService.parseComponent(methodName);
        if (component.isSuccessful()) {

            counter(component.getCode(), component.getValue(), elapsed, isOut);
        }
    }

    public static void counter(String componentName, String methodName, long elapsed,
                               boolean isOut) {

        log.info("1.MeterRegistryService.counter componentName:{} methodName:{} elapsed:{} isOut:{}",
                componentName,
                methodName,
                elapsed,
                isOut
        );

        // Example: component "a.b", method "query", out gives key "a.b.query.out". The in and out
        // directions are cached and counted separately, and the key matches the registered metric
        // name.
        String keyIdentify = String.format("%1$s.%2$s", componentName, methodName);
        if (isOut) {
            keyIdentify = String.format("%1$s.out", keyIdentify);
        } else {
            keyIdentify = String.format("%1$s.in", keyIdentify);
        }

        counter(keyIdentify, componentName, methodName, isOut);

        gauge(keyIdentify, componentName, methodName, elapsed, isOut);
    }

    /**
     * Counters are used for metrics that are only incremented
     */
    private static void counter(String keyIdentify, String componentName, String methodName, boolean isOut) {

        log.info("2.MeterRegistryService.counter keyIdentify:{} componentName:{} methodName:{} isOut:{}",
                keyIdentify,
                componentName,
                methodName,
                isOut
        );

        // The cached counter is reused, so each key is registered once.
        if (counterMap.containsKey(keyIdentify)) {
            Counter counter = counterMap.get(keyIdentify);
            counter.increment();
        } else {
            // tags 为自定义标签的 key/value 对
            Counter counter = Metrics.counter(String.format("%1$s.%2$s.%3$s", componentName, methodName, isOut ? "out" :
                            "in"),
                    "method", methodName, "out", isOut ? "true" : "false");
            counterMap.put(keyIdentify, counter);
            counter.increment();
        }
    }

    /**
     * A gauge is a metric whose value can be continuously changed over time
     */
    private static void gauge(String keyIdentify, String componentName, String methodName,
                              long elapsed, boolean isOut) {

        log.info("2.MeterRegistryService.gauge keyIdentify:{} componentName:{} methodName:{} elapsed:{} isOut:{}",
                keyIdentify,
                componentName,
                methodName,
                elapsed,
                isOut
        );


        // gaugeMap keeps the AtomicLong reachable, because a Micrometer gauge holds only a weak
        // reference to its state object. The gauge reports the latest elapsed milliseconds, not a
        // sum.
        if (gaugeMap.containsKey(keyIdentify)) {
            AtomicLong atomicLong = gaugeMap.get(keyIdentify);
            atomicLong.set(elapsed);
        } else {
            // computeIfAbsent registers one holder per key, even when two first calls race.
            AtomicLong atomicLong = gaugeMap.computeIfAbsent(keyIdentify, key -> Metrics.gauge(
                    String.format("%1$s.%2$s.%3$s", componentName, methodName, isOut ? "out" : "in"),
                    Tags.of("method", methodName, "gauge", "true", "out",
                            isOut ? "true" : "false"), new AtomicLong(0)));
            atomicLong.set(elapsed);
        }
    }


    /**
     * 按组件名缓存的 histogram，首次使用时注册到 Prometheus
     */
    public static Histogram histogram(PrometheusMeterRegistry registry, String componentName,
                                      String methodName, boolean isOut) {
        Histogram response = null;

        log.info("3.MeterRegistryService.histogram componentName:{} methodName:{} isOut:{}",
                componentName,
                methodName,
                isOut
        );

        // The histogram is cached per component, so all methods of a component share one histogram
        // and are told apart by the methodName label. Registering a second collector with the same
        // name on one registry throws, which is why the first instance is reused, and why
        // computeIfAbsent registers it once even when two first calls race.
        if (histogramMap.containsKey(componentName)) {
            response = histogramMap.get(componentName);
        } else {

            // Bucket bounds are in seconds, since the timer observes seconds. Prometheus names
            // allow no dots or dashes, so "a.b" and "a-b" are registered as "a_b".
            response = histogramMap.computeIfAbsent(componentName, name -> Histogram.build()
                    .labelNames("componentName", "methodName", "origin")
                    .buckets(0.0, 0.2, 0.8, 1.0)
                    .name(Collector.sanitizeMetricName(componentName))
                    .help(String.format("%1$s help", componentName))
                    .register(registry.getPrometheusRegistry()));
        }

        return response;
    }
}
