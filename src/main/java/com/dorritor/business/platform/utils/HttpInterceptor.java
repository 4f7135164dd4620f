/*
 * Times each outgoing client HTTP request and records metrics keyed by its "method" query
 * parameter. intercept reads that parameter from the query string and splits it at the last dot
 * into component and function through MeterRegistryService.parseComponent. It starts a timer on
 * that component's histogram with the origin label "out", then executes the request. A finally
 * block stops the timer and passes the elapsed milliseconds to the counter and gauge, so failed
 * requests are recorded too.
 */
package com.dorritor.business.platform.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.product.model.ExpertReponse;
import com.dorritor.business.platform.config.MeterRegistryService;

import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.Histogram;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

public class HttpInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(HttpInterceptor.class);

    /**
     * Its Prometheus collector registry receives the per-component histograms on first use.
     */
    private PrometheusMeterRegistry registry;

    public HttpInterceptor(PrometheusMeterRegistry registry) {
        this.registry = registry;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body,
                                        ClientHttpRequestExecution execution) throws IOException {
        // Only the query string yields parameters, so a method named only in the body gives null
        // here and no metric is recorded.
        Map<String, String> parameters = parseParameter(request.getURI().getQuery(), body);
        String methodName = parameters.get("method");
        log.info("request methodName:{}", methodName);

        long startTimeMillis = System.currentTimeMillis();

        Histogram.Timer histogramTimer = null;
        // For "order.create" the code is "order" and the value is "create"; for "order" with no
        // dot the value is "#".
        ExpertReponse<String, String> component = MeterRegistryService.parseComponent(methodName);
        if (component.isSuccessful()) {

            Histogram histogram = MeterRegistryService.histogram(this.registry, component.getCode(), component.getValue(), true);
            // The label values follow the histogram's label order: componentName, methodName, then
            // origin.
            histogramTimer = histogram.labels(component.getCode(),
                    component.getValue(),
                    "out"
            ).startTimer();

        }

        try {
            return execution.execute(request, body);
        } finally {
            long endTimeMillis = System.currentTimeMillis();
            // Wall-clock milliseconds, measured apart from the histogram timer, which observes
            // seconds.
            long elapsed = endTimeMillis - startTimeMillis;

            if (histogramTimer != null) {
                histogramTimer.observeDuration();
            }

            // With a null or empty method name, parseComponent fails and counter records nothing.
            MeterRegistryService.counter(methodName, true, elapsed);
        }
    }

    /**
     * 解析请求参数
     *
     * @param query：get请求上的参数
     * @param body：post
     *                请求的body参数
     * @return query 中的参数
     */
    private Map<String, String> parseParameter(String query, byte[] body) {

        // A parameter without '=' gets a null value, and a repeated key keeps its first value.
        if (!StringUtils.isEmpty(query)) {

            Map<String, String> paramsMap = UriComponentsBuilder.newInstance().query(query).build()
                    .getQueryParams().toSingleValueMap();


            // The body is read only when a query is present, and it is only logged, as it is when
            // it is no JSON object. It is decoded with the platform default charset. The returned
            // map holds query parameters alone.
            if (body != null && body.length > 0) {
                String dataBody = new String(body);
                try {
                    Map<String, String> postMap = JSONObject.parseObject(dataBody, new TypeReference<Map<String, String>>() {
                    });

                    log.error(JSON.toJSONString(postMap));
                } catch (JSONException e) {
                    log.error(dataBody);
                }
            }

            return paramsMap;
        }

        // An absent or empty query gives an empty map, so get("method") returns null.
        return new HashMap<>();
    }
}
