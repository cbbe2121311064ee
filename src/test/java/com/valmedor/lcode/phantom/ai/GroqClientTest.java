/*
 * Runs GroqClient against a local HTTP server started for each test. The handler counts every hit
 * and then waits on the release latch, so a test can hold requests in flight; it then replies with
 * the next queued status, or 400 once the queue is empty, always with the same JSON body. The
 * config is one inline YAML mapping made from the server's base URL and the test's extra settings.
 * stop opens the latch before closing client and server, so no handler thread is left waiting.
 */
package com.valmedor.lcode.phantom.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.valmedor.lcode.phantom.config.PhantomConfig;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GroqClientTest {

    private static final List<GroqClient.ChatMessage> PING = List.of(new GroqClient.ChatMessage("user", "ping"));

    private final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
    private final AtomicInteger hits = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private GroqClient client;

    /** A client of a local endpoint answering with the queued statuses, then 400. */
    private GroqClient client(String groqSettings) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            // The request body is read in full before any reply is sent.
            ex.getRequestBody().readAllBytes();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Integer status = statuses.poll();
            // The content is padded with spaces; the tests expect it back trimmed as "hey there".
            byte[] body = "{\"choices\":[{\"message\":{\"content\":\" hey there \"}}]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status == null ? 400 : status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        PhantomConfig config = new PhantomConfig();
        config.load(FileConfiguration.load(new ByteArrayInputStream(("groq: {api-key: test, base-url: 'http://127.0.0.1:"
                + server.getAddress().getPort() + "/v1', " + groqSettings + "}").getBytes(StandardCharsets.UTF_8))));
        return client = new GroqClient(config);
    }

    @AfterEach
    void stop() {
        release.countDown();
        client.close();
        server.stop(0);
    }

    @Test
    void retriesRateLimitsAndServerErrorsButNotClientErrors() throws Exception {
        GroqClient groq = client("max-concurrent: 1");
        // The latch is opened at once, so every request is answered straight away.
        release.countDown();
        statuses.addAll(List.of(429, 503, 200));
        GroqClient.GroqResult ok = groq.completeAsync(PING, 16, 0.2).get();
        // 429 and 503 are retried and the third try gets 200, so the server has 3 hits while
        // rateLimits counts the single 429.
        assertEquals(List.of(true, "hey there", 200, 3, 1), List.of(ok.ok(), ok.text(), ok.httpStatus(), hits.get(), groq.rateLimits()));
        GroqClient.GroqResult refused = groq.completeAsync(PING, 16, 0.2).get();
        // 400 is not retried: only one more hit, 4 in total, while totalRequests counts the 2
        // calls, not the attempts.
        assertEquals(List.of(false, 400, "HTTP 400", 4, 2), List.of(refused.ok(), refused.httpStatus(), refused.error(),
                hits.get(), groq.totalRequests()));
    }

    @Test
    void fullQueueIsAnsweredAtOnceWith429() throws Exception {
        // The latch stays shut, so the first request blocks inside the handler; PhantomConfigTest
        // shows a queue size below 4 raised to 4, so one request in flight plus four waiting fill
        // the client.
        GroqClient groq = client("max-concurrent: 1, max-queue-size: 1");
        for (int i = 0; i < 5; i++) {
            groq.completeAsync(PING, 16, 0.2);
        }
        CompletableFuture<GroqClient.GroqResult> sixth = groq.completeAsync(PING, 16, 0.2);
        // getNow(null) proves that the sixth call was completed at once with the 429 result,
        // without waiting on the server.
        assertEquals(new GroqClient.GroqResult(false, "", 429, 0, "bounded API queue full"), sixth.getNow(null));
        assertEquals(4, groq.queueSize());
    }
}
