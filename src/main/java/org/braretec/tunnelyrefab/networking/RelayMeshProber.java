package org.braretec.tunnelyrefab.networking;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Discovers inter-relay connectivity and measures latencies in the mesh network
 * Builds a graph of relay connections for route optimization
 */
public class RelayMeshProber {
    /**
     * Used for both the TCP connect and the HTTP timeouts. The waiting loop allows one extra
     * second per future.
     */
    private static final int PROBE_TIMEOUT_MS = 3000;
    /**
     * Size of the thread pool. A fresh pool is created on each call and shut down before
     * returning.
     */
    private static final int MAX_CONCURRENT_PROBES = 10;

    /**
     * Measure latency from client to each relay
     * Used to find which relay to start the connection from
     */
    public static Map<String, Integer> measureRelayLatencies(List<TunnelConfig.RelayEndpoint> relays) {
        ExecutorService executor = Executors.newFixedThreadPool(MAX_CONCURRENT_PROBES);
        Map<String, Integer> results = new ConcurrentHashMap<>();
        List<Future<?>> futures = new ArrayList<>();

        // Each relay is probed in its own task. Results are keyed by relay id, so duplicate ids
        // keep only the last value written.
        for (TunnelConfig.RelayEndpoint relay : relays) {
            Future<?> future = executor.submit(() -> {
                try {
                    int latency = measureRelayLatency(relay);
                    results.put(relay.id, latency);

                    if (TunnelConfig.getInstance().isDebugMode()) {
                        System.out.println(String.format(
                            "[Tunnely] Relay %s (%s) latency: %dms",
                            relay.id, relay.region, latency
                        ));
                    }
                } catch (Exception e) {
                    System.err.println(String.format(
                        "[Tunnely] Failed to measure latency to relay %s: %s",
                        relay.id, e.getMessage()
                    ));
                    // 9999 marks an unreachable relay, here and in the timeout path below.
                    results.put(relay.id, 9999); // Mark as unreachable
                }
            });
            futures.add(future);
        }

        // Wait for all probes to complete
        for (int i = 0; i < futures.size(); i++) {
            // Futures are in the same order as relays, so index i names the right relay. Waits run
            // one after another, so each gets up to 4 s from when its wait starts, not from
            // submission.
            Future<?> future = futures.get(i);
            try {
                // Other exceptions are ignored because the task itself records failures.
                future.get(PROBE_TIMEOUT_MS + 1000, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                future.cancel(true);
                // putIfAbsent keeps a value the task managed to write just before the timeout.
                results.putIfAbsent(relays.get(i).id, 9999); // Mark as unreachable
            } catch (Exception e) {
                // Ignored
            }
        }

        executor.shutdown();
        try {
            // Waits up to 5 s for tasks to finish. If interrupted, the remaining tasks are
            // cancelled.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }

        return results;
    }

    /**
     * Probe a single relay using both a TCP handshake and an HTTP health check
     * Fails if either measurement fails
     */
    private static int measureRelayLatency(TunnelConfig.RelayEndpoint relay) throws Exception {
        // Measure TCP handshake
        int tcpLatency = measureTcpHandshake(relay.url);

        // Measure HTTP health check
        int httpLatency = measureHttpLatency(relay.url + "/health");

        // Use the better (lower) of the two measurements
        return Math.min(tcpLatency, httpLatency);
    }

    /**
     * Measure TCP handshake latency using Socket connect
     */
    private static int measureTcpHandshake(String relayUrl) throws Exception {
        // Extract host and port from WebSocket URL
        // Convert wss:// to https:// temporarily for URL parsing
        URL url = new URL(relayUrl.replace("wss://", "https://").replace("ws://", "http://"));
        // The scheme swap lets java.net.URL parse ws and wss addresses, which it rejects
        // otherwise. It also picks the default port below: 443 for wss, 80 for ws.
        String host = url.getHost();
        int port = url.getPort();

        // Default ports if not specified
        if (port == -1) {
            port = url.getProtocol().equals("https") ? 443 : 80;
        }

        // The timer starts before the InetSocketAddress is built, so the host lookup is included
        // in the measurement.
        long startTime = System.nanoTime();

        // TCP handshake: measures SYN -> SYN-ACK -> ACK
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);

            long elapsedNanos = System.nanoTime() - startTime;
            // Truncated to whole milliseconds; 12.9 ms reports 12.
            return (int)(elapsedNanos / 1_000_000);
        }
    }

    /**
     * Measure relay latency with an HTTP health check request
     */
    private static int measureHttpLatency(String healthUrl) throws Exception {
        // A new client is built on every call, so nothing is reused between probes and the timing
        // includes connection setup.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

        // Timing ends when execute returns, before the body is read.
        long startTime = System.nanoTime();

        Request request = new Request.Builder()
            .url(healthUrl)
            .get()
            .build();

        try (Response response = client.newCall(request).execute()) {
            long elapsedNanos = System.nanoTime() - startTime;

            // A non-2xx status counts as failure, and the caller then records 9999 for the relay.
            if (!response.isSuccessful()) {
                throw new Exception("Health check failed with HTTP " + response.code());
            }

            return (int)(elapsedNanos / 1_000_000);
        }
    }

    /**
     * Build RelayNode graph from mesh connection data
     */
    public static Map<String, RouteOptimizer.RelayNode> buildMeshGraph(JsonArray meshData) {
        // Keyed by relay id. A node is created the first time its id appears, at either end, and
        // later rows do not update its region or URL.
        Map<String, RouteOptimizer.RelayNode> nodes = new HashMap<>();

        for (JsonElement elem : meshData) {
            JsonObject conn = elem.getAsJsonObject();
            String fromId = conn.get("from_relay_id").getAsString();
            String fromRegion = conn.get("from_region").getAsString();
            String fromUrl = conn.get("from_url").getAsString();

            String toId = conn.get("to_relay_id").getAsString();
            String toRegion = conn.get("to_region").getAsString();
            String toUrl = conn.get("to_url").getAsString();

            // A row missing any of these fields throws, which aborts the whole build.
            int latencyMs = conn.get("latency_ms").getAsInt();

            // Create or get source node
            RouteOptimizer.RelayNode fromNode = nodes.get(fromId);
            if (fromNode == null) {
                fromNode = new RouteOptimizer.RelayNode(fromId, fromRegion, fromUrl);
                nodes.put(fromId, fromNode);
            }

            // Create or get destination node
            RouteOptimizer.RelayNode toNode = nodes.get(toId);
            if (toNode == null) {
                toNode = new RouteOptimizer.RelayNode(toId, toRegion, toUrl);
                nodes.put(toId, toNode);
            }

            // Add connection
            fromNode.latencyToRelays.put(toId, latencyMs);
        }

        return nodes;
    }

    /**
     * Enrich graph with client-to-relay latencies
     */
    public static void enrichWithClientLatencies(
        Map<String, RouteOptimizer.RelayNode> nodes,
        Map<String, Integer> clientLatencies
    ) {
        for (Map.Entry<String, Integer> entry : clientLatencies.entrySet()) {
            String relayId = entry.getKey();
            Integer latency = entry.getValue();

            RouteOptimizer.RelayNode node = nodes.get(relayId);
            // Ids that are not in the mesh are skipped. Mesh nodes with no client measurement keep
            // their current latencyFromClient, and 9999 values are copied unchanged.
            if (node != null && latency != null) {
                node.latencyFromClient = latency;
            }
        }
    }
}
