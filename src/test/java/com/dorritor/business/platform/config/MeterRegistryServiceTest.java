/*
 * Tests MeterRegistryService's name parsing, its call counters and gauges, and its histogram
 * caching against one Prometheus registry. Service meters land in the global Metrics composite,
 * which this registry joins, so the tests can read them back through registry.get and scrape. The
 * service's cache is static and outlives each test, so every test uses its own component names to
 * stay independent of the others.
 */
package com.dorritor.business.platform.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.product.model.ExpertReponse;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.Histogram;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/**
 * MeterRegistryService 的静态缓存跨测试存在，每个测试使用自己的组件名
 */
class MeterRegistryServiceTest {
    /**
     * Static and shared by every test in the class, so meters from earlier tests stay in it;
     * assertions look only at names that no other test uses.
     */
    private static final PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

    static {
        // counter is given no registry, so its meters only become visible in this registry because
        // the registry joins the global composite.
        Metrics.addRegistry(registry);
    }

    /**
     * Asserts a successful parse that yields the expected code, the part before the last dot, and
     * the expected value, the method part.
     */
    private static void assertParsed(String methodName, String code, String value) {
        ExpertReponse<String, String> response = MeterRegistryService.parseComponent(methodName);
        assertTrue(response.isSuccessful());
        assertEquals(code, response.getCode());
        assertEquals(value, response.getValue());
    }

    @Test
    void parseComponentSplitsAtTheLastDot() {
        // "a.b.query" splits at its last dot into "a.b" and "query"; a name with no dot, or whose
        // only dot is at index 0, keeps the whole name as code and gets "#" as value; empty and
        // null fail.
        assertParsed("a.b.query", "a.b", "query");
        assertParsed("query", "query", "#");
        assertParsed(".query", ".query", "#");
        assertFalse(MeterRegistryService.parseComponent("").isSuccessful());
        assertFalse(MeterRegistryService.parseComponent(null).isSuccessful());
    }

    @Test
    void counterCountsEachDirectionAndGaugeKeepsTheLastElapsed() {
        // true records under the ".out" suffix and false under ".in"; two out calls give count 2,
        // while the gauge keeps only the last elapsed value, 7 rather than 30.
        MeterRegistryService.counter("cnt.svc.query", true, 30);
        MeterRegistryService.counter("cnt.svc.query", true, 7);
        MeterRegistryService.counter("cnt.svc.query", false, 5);

        assertEquals(2.0, registry.get("cnt.svc.query.out").counter().count());
        assertEquals(7.0, registry.get("cnt.svc.query.out").gauge().value());
        assertEquals(1.0, registry.get("cnt.svc.query.in").counter().count());
        assertEquals(5.0, registry.get("cnt.svc.query.in").gauge().value());

        // An empty name must register no meter at all, so the meter count before and after the
        // call has to match.
        int meters = registry.getMeters().size();
        MeterRegistryService.counter("", true, 9);
        assertEquals(meters, registry.getMeters().size());
    }

    @Test
    void histogramIsRegisteredOncePerComponent() {
        // The histogram is keyed by component only, so "query" and "save" get the same instance
        // and the method name becomes a label value.
        Histogram query = MeterRegistryService.histogram(registry, "hist.svc", "query", true);
        Histogram save = MeterRegistryService.histogram(registry, "hist.svc", "save", true);
        assertSame(query, save);

        query.labels("hist.svc", "query", "out").observe(0.1);
        save.labels("hist.svc", "save", "out").observe(0.5);
        String scrape = registry.scrape();
        // The Prometheus name is the component with dots turned into underscores plus "_count", so
        // "hist.svc" scrapes as hist_svc_count; the labels keep the raw names.
        assertTrue(scrape.contains("hist_svc_count{componentName=\"hist.svc\",methodName=\"query\",origin=\"out\",} 1.0"), scrape);
        assertTrue(scrape.contains("hist_svc_count{componentName=\"hist.svc\",methodName=\"save\",origin=\"out\",} 1.0"), scrape);

        // A dash is also mapped to an underscore in the metric name, giving hist_dash_count, while
        // the componentName label keeps "hist-dash".
        MeterRegistryService.histogram(registry, "hist-dash", "query", true).labels("hist-dash", "query", "out").observe(0.1);
        assertTrue(registry.scrape().contains("hist_dash_count{componentName=\"hist-dash\",methodName=\"query\",origin=\"out\",} 1.0"));
    }

    @Test
    void concurrentFirstCallsShareOneHistogram() throws Exception {
        // Eight threads for eight tasks, so all eight can block on the latch at once and enter
        // histogram together when it opens.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (int i = 0; i < 50; i++) {
            // A fresh component each round makes every round a first call, so 50 rounds give the
            // race 50 chances to register twice.
            String componentName = "race.svc" + i;
            CountDownLatch start = new CountDownLatch(1);
            List<Future<Histogram>> results = new ArrayList<>();
            for (int t = 0; t < 8; t++) {
                results.add(pool.submit(() -> {
                    start.await();
                    return MeterRegistryService.histogram(registry, componentName, "query", true);
                }));
            }
            start.countDown();
            for (Future<Histogram> result : results) {
                // Every task must get the instance the first task got; a second registration under
                // the same name would show up here as a different object.
                assertSame(results.get(0).get(), result.get());
            }
        }
        pool.shutdown();
    }
}
