/*
 * Runs a tiny local HTTP server and calls it through a RestTemplate fitted with HttpInterceptor,
 * once per command-line argument used as the method query value. It prints each answer or failure,
 * then the Prometheus scrape, which shows the histograms and counters the interceptor recorded.
 */
package com.dorritor.business.platform.example;

import com.dorritor.business.platform.utils.HttpInterceptor;
import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * 示例：JDK 自带的 HttpServer 充当远程服务，RestTemplate 经 HttpInterceptor 调用它，
 * 每个参数作为一次调用的 method，最后打印 registry.scrape()
 */
public class InterceptorExample {

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length before the body is written, and
            // closing the stream ends the exchange.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();

        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        // Joins the global composite so that the interceptor's counters, like its histograms,
        // reach this registry.
        Metrics.addRegistry(registry);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getInterceptors().add(new HttpInterceptor(registry));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Each argument is appended as the method value; for example "svc.query" becomes
        // ?method=svc.query, which is recorded as component "svc" and method "query".
        String url = String.format("http://127.0.0.1:%d/api?method=", server.getAddress().getPort());
        try {
            for (String methodName : args) {
                HttpEntity<String> request = new HttpEntity<>("{\"id\":\"1\"}", headers);
                try {
                    System.out.println(methodName + " -> "
                            + restTemplate.postForObject(url + methodName, request, String.class));
                } catch (RuntimeException e) {
                    System.out.println(methodName + " -> " + e.getMessage());
                }
            }
            System.out.println(registry.scrape());
        } finally {
            // The server stops even if a call or the scrape throws; a delay of 0 stops it at once.
            server.stop(0);
        }
    }
}
