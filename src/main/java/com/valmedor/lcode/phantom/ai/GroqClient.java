/*
 * Sends chat-completion requests to a configured Groq endpoint on a small bounded thread pool and
 * returns each outcome as a future holding a GroqResult. completeAsync checks the API key, then
 * submits callWithRetry to the executor, turning a full queue into a local 429 result instead of
 * an exception. callWithRetry builds the JSON body, posts it, and retries rate-limit, server-error
 * and exception outcomes with doubling backoff. Two atomic counters, shared by all pool threads,
 * track started calls and 429 responses, and close() stops the pool.
 */
package com.valmedor.lcode.phantom.ai;

import com.valmedor.lcode.phantom.config.PhantomConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Bounded Groq chat completions client with retry and backoff. */
public final class GroqClient implements AutoCloseable {
    private static final Gson GSON = new Gson();

    private final PhantomConfig config;
    private final HttpClient http;
    private final ThreadPoolExecutor executor;
    /**
     * Incremented once per callWithRetry run, not per attempt, so calls turned away for a missing
     * key or a full queue are never counted.
     */
    private final AtomicInteger totalRequests = new AtomicInteger();
    /**
     * Counts every 429 attempt, so one call can add up to three.
     */
    private final AtomicInteger rateLimits = new AtomicInteger();

    public GroqClient(PhantomConfig config) {
        this.config = config;
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(config.groqTimeoutMs()))
                .build();
        // One core thread plus a bounded queue: extra threads up to the maximum start only once
        // the queue is full, and a task arriving when both are full is rejected by AbortPolicy,
        // which completeAsync catches.
        this.executor = new ThreadPoolExecutor(1, Math.max(1, config.groqMaxConcurrent()),
                30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(Math.max(4, config.groqMaxQueue())),
                r -> {
                    Thread t = new Thread(r, "LCodePhantom-Groq");
                    // Daemon threads keep the pool from holding the JVM open on exit.
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy());
    }

    public boolean hasApiKey() {
        return config.groqApiKey() != null && !config.groqApiKey().isBlank();
    }

    public int totalRequests() {
        return totalRequests.get();
    }

    public int rateLimits() {
        return rateLimits.get();
    }

    public int queueSize() {
        // Counts only tasks waiting in the queue, not those running.
        return executor.getQueue().size();
    }

    public record ChatMessage(String role, String content) {
    }

    /**
     * httpStatus is 0 when no HTTP response was obtained, error is null on success, and latencyMs
     * runs from the first attempt, so it includes backoff sleeps.
     */
    public record GroqResult(boolean ok, String text, int httpStatus, long latencyMs, String error) {
    }

    public CompletableFuture<GroqResult> completeAsync(List<ChatMessage> messages, int maxTokens, double temperature) {
        // Without a key the call returns at once with status 0, touching neither the pool nor the
        // counters.
        if (!hasApiKey()) {
            return CompletableFuture.completedFuture(
                    new GroqResult(false, "", 0, 0, "GROQ_API_KEY not configured"));
        }
        try {
            return CompletableFuture.supplyAsync(() -> callWithRetry(messages, maxTokens, temperature), executor);
        } catch (RejectedExecutionException ex) {
            return CompletableFuture.completedFuture(
                    new GroqResult(false, "", 429, 0, "bounded API queue full"));
        }
    }

    private GroqResult callWithRetry(List<ChatMessage> messages, int maxTokens, double temperature) {
        totalRequests.incrementAndGet();
        long start = System.currentTimeMillis();
        // Three attempts with 600 ms then 1200 ms pauses: 429 on attempt 1 sleeps 600, 503 on
        // attempt 2 sleeps 1200, and attempt 3 returns its status.
        int maxAttempts = 3;
        long backoffMs = 600;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                // The body is rebuilt on each attempt from the same message list.
                JsonObject body = new JsonObject();
                body.addProperty("model", config.groqModel());
                body.addProperty("max_tokens", maxTokens);
                body.addProperty("temperature", temperature);
                JsonArray arr = new JsonArray();
                for (ChatMessage m : messages) {
                    JsonObject o = new JsonObject();
                    o.addProperty("role", m.role());
                    o.addProperty("content", m.content());
                    arr.add(o);
                }
                body.add("messages", arr);

                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(config.groqEndpoint()))
                        .timeout(Duration.ofMillis(config.groqTimeoutMs()))
                        .header("Authorization", "Bearer " + config.groqApiKey())
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                        .build();

                // send blocks this pool thread until the response or the request timeout.
                HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
                long elapsed = System.currentTimeMillis() - start;

                if (resp.statusCode() == 200) {
                    // A 200 whose body is not JSON or lacks choices throws here, and the catch
                    // retries it like a network failure.
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    String content = json.getAsJsonArray("choices")
                            .get(0).getAsJsonObject()
                            .getAsJsonObject("message")
                            .get("content").getAsString();
                    return new GroqResult(true, content.trim(), 200, elapsed, null);
                }
                // Other non-200 statuses, such as 400 or 401, skip the retry and are returned at
                // once.
                if (resp.statusCode() == 429 || resp.statusCode() >= 500) {
                    if (resp.statusCode() == 429) {
                        rateLimits.incrementAndGet();
                    }
                    if (attempt < maxAttempts) {
                        Thread.sleep(backoffMs);
                        backoffMs *= 2;
                        continue;
                    }
                }
                return new GroqResult(false, "", resp.statusCode(), elapsed,
                        "HTTP " + resp.statusCode());
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // An interrupted send or backoff (close() interrupts) keeps the flag and stops.
                    Thread.currentThread().interrupt();
                    break;
                }
                // A failure on the last attempt reports only the exception's simple class name.
                if (attempt == maxAttempts) {
                    return new GroqResult(false, "", 0, System.currentTimeMillis() - start, e.getClass().getSimpleName());
                }
                try {
                    Thread.sleep(backoffMs);
                    backoffMs *= 2;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Reached only through a break after an interrupt.
        return new GroqResult(false, "", 0, System.currentTimeMillis() - start, "exhausted retries");
    }

    public CompletableFuture<GroqResult> testConnection() {
        // A short fixed prompt with at most 16 tokens and low temperature, sent through the normal
        // bounded path.
        return completeAsync(List.of(
                new ChatMessage("system", "Reply with two lowercase words confirming connection. No emojis."),
                new ChatMessage("user", "ping")), 16, 0.2);
    }

    @Override
    public void close() {
        // shutdownNow interrupts running calls, so their send or backoff ends through the
        // interrupt branch, and it drops queued tasks that have not started.
        executor.shutdownNow();
    }
}
