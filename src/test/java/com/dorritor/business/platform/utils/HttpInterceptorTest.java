/*
 * Checks that HttpInterceptor, placed in front of a MockRestServiceServer, reads the method query
 * parameter and records a histogram sample and an out counter for each call. It covers success, a
 * failing call, a missing or empty method value, and repeated or valueless parameters. The
 * registry is static and joins the global composite, so each test uses distinct component names.
 */
package com.dorritor.business.platform.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.RequestMatcher;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * HttpInterceptor 挂在 RestTemplate 上，对 MockRestServiceServer 发出请求
 */
class HttpInterceptorTest {
    private static final PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

    static {
        Metrics.addRegistry(registry);
    }

    /**
     * JUnit builds a new instance per test, so each test gets a fresh RestTemplate and mock server
     * with no leftover expectations.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    private final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();

    {
        // Runs after both field initializers, so the interceptor is added to a template whose
        // requests already go to the mock server.
        restTemplate.getInterceptors().add(new HttpInterceptor(registry));
    }

    /**
     * Compares the whole URI string, query included, so a mismatched query fails the expectation.
     */
    private static RequestMatcher requestTo(String uri) {
        return request -> assertEquals(uri, request.getURI().toString());
    }

    @Test
    void timesAndCountsTheCallNamedByTheMethodParameter() {
        server.expect(requestTo("http://remote/api?method=http.svc.query"))
                .andRespond(withSuccess("ok", MediaType.TEXT_PLAIN));

        // method=http.svc.query splits at the last dot into component "http.svc" and method
        // "query".
        String answer = restTemplate.postForObject("http://remote/api?method=http.svc.query",
                "{\"id\":\"1\"}", String.class);

        assertEquals("ok", answer);
        server.verify();
        assertTrue(registry.scrape().contains(
                "http_svc_count{componentName=\"http.svc\",methodName=\"query\",origin=\"out\",} 1.0"));
        // The counter name is the full method value plus ".out" for an outgoing call.
        assertEquals(1.0, registry.get("http.svc.query.out").counter().count());
    }

    @Test
    void aFailedCallIsStillCounted() {
        server.expect(requestTo("http://remote/api?method=http.fail.query"))
                .andRespond(withException(new IOException("connection refused")));

        assertThrows(ResourceAccessException.class,
                () -> restTemplate.getForObject("http://remote/api?method=http.fail.query", String.class));

        assertEquals(1.0, registry.get("http.fail.query.out").counter().count());
        assertTrue(registry.scrape().contains(
                "http_fail_count{componentName=\"http.fail\",methodName=\"query\",origin=\"out\",} 1.0"));
    }

    @Test
    void aQueryWithoutMethodValueRecordsNothing() {
        // Taken before the calls so that any new meter or sample would make the later scrape
        // differ.
        String before = registry.scrape();
        server.expect(requestTo("http://remote/api?id=1")).andRespond(withSuccess());
        // A method key with no "=value" must record nothing, just like a query that lacks the key
        // entirely.
        server.expect(requestTo("http://remote/api?method")).andRespond(withSuccess());

        restTemplate.getForObject("http://remote/api?id=1", String.class);
        restTemplate.getForObject("http://remote/api?method", String.class);

        server.verify();
        assertEquals(before, registry.scrape());
    }

    @Test
    void aValuelessOrRepeatedParameterAndAPlainTextBodyStillSendAndCount() {
        // "flag" has no value and method appears twice; only the first value, http.rep.query, is
        // counted, and the body is form text rather than JSON.
        String url = "http://remote/api?flag&method=http.rep.query&method=other";
        server.expect(requestTo(url)).andRespond(withSuccess("ok", MediaType.TEXT_PLAIN));

        assertEquals("ok", restTemplate.postForObject(url, "id=1&name=x", String.class));

        server.verify();
        assertEquals(1.0, registry.get("http.rep.query.out").counter().count());
    }
}
