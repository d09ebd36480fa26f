package org.braretec.tunnelyrefab.networking;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Monitors network quality metrics (ping, packet loss) during gameplay
 * Can trigger re-routing if quality degrades
 */
public class NetworkQualityMonitor {
    /**
     * Size of the ring buffers. Average latency and jitter cover at most the last 20 samples.
     */
    private static final int HISTORY_SIZE = 20; // Track last 20 measurements
    /**
     * shouldReroute evaluates at most once per this interval; calls in between return false.
     */
    private static final long REROUTE_CHECK_INTERVAL_MS = 60000; // 60 seconds

    // Metrics tracking
    private final int[] latencyHistory;
    private final double[] packetLossHistory;
    /**
     * Next slot to write, wrapping at HISTORY_SIZE. The count is capped at HISTORY_SIZE, so while
     * the buffer fills, slots 0 to count-1 hold exactly the samples so far.
     */
    private int historyIndex = 0;
    private int historySampleCount = 0;

    // Running counters
    private final AtomicInteger packetsSent = new AtomicInteger(0);
    private final AtomicInteger packetsReceived = new AtomicInteger(0);
    private final AtomicLong totalLatency = new AtomicLong(0);
    private final AtomicInteger latencySamples = new AtomicInteger(0);

    // Current route info
    private RouteOptimizer.Route currentRoute;
    private long lastCheckTimestamp = 0;

    public NetworkQualityMonitor() {
        this.latencyHistory = new int[HISTORY_SIZE];
        this.packetLossHistory = new double[HISTORY_SIZE];
    }

    /**
     * Record latency measurement
     */
    public void recordLatency(int latencyMs) {
        // Once the buffer is full this overwrites the oldest sample. After 21 samples, slot 0
        // holds the 21st and the average covers samples 2 to 21.
        latencyHistory[historyIndex] = latencyMs;
        historyIndex = (historyIndex + 1) % HISTORY_SIZE;

        if (historySampleCount < HISTORY_SIZE) {
            historySampleCount++;
        }

        // Update running totals
        totalLatency.addAndGet(latencyMs);
        latencySamples.incrementAndGet();
    }

    /**
     * Record packet sent
     */
    public void recordPacketSent() {
        packetsSent.incrementAndGet();
    }

    /**
     * Record packet received
     */
    public void recordPacketReceived() {
        packetsReceived.incrementAndGet();
    }

    /**
     * Calculate current average latency
     */
    public double calculateAverageLatency() {
        // With no samples the average is Double.MAX_VALUE. getMetrics casts it to int, which gives
        // Integer.MAX_VALUE.
        if (historySampleCount == 0) {
            return Double.MAX_VALUE;
        }

        long sum = 0;
        for (int i = 0; i < historySampleCount; i++) {
            sum += latencyHistory[i];
        }

        return (double) sum / historySampleCount;
    }

    /**
     * Calculate jitter (standard deviation of latency)
     */
    public double calculateJitter() {
        // Fewer than two samples report zero jitter. Otherwise this is the population standard
        // deviation (divides by n): samples of 40 and 60 ms give an average of 50 and a jitter of
        // 10.
        if (historySampleCount < 2) {
            return 0;
        }

        double avg = calculateAverageLatency();
        double sumSquaredDiff = 0;

        for (int i = 0; i < historySampleCount; i++) {
            double diff = latencyHistory[i] - avg;
            sumSquaredDiff += diff * diff;
        }

        return Math.sqrt(sumSquaredDiff / historySampleCount);
    }

    /**
     * Calculate packet loss percentage
     */
    public double calculatePacketLoss() {
        int sent = packetsSent.get();
        int received = packetsReceived.get();

        // With nothing sent, loss reports 0% instead of dividing by zero.
        if (sent == 0) {
            return 0.0;
        }

        // Clamped so more receipts than sends gives 0% rather than a negative value. Example: 200
        // sent and 190 received gives 5%.
        int lost = Math.max(0, sent - received);
        return ((double) lost / sent) * 100.0;
    }

    /**
     * Update packet loss history
     */
    public void updatePacketLossHistory() {
        double loss = calculatePacketLoss();
        // Uses the latency ring's index without advancing it. The average below reads the same
        // first historySampleCount slots.
        packetLossHistory[historyIndex] = loss;
    }

    /**
     * Calculate average packet loss
     */
    public double calculateAveragePacketLoss() {
        if (historySampleCount == 0) {
            return 0.0;
        }

        double sum = 0;
        for (int i = 0; i < historySampleCount; i++) {
            sum += packetLossHistory[i];
        }

        return sum / historySampleCount;
    }

    /**
     * Check if we should consider re-routing based on degraded metrics
     * Returns true if ping has increased by >50%, packet loss exceeds 5% or jitter exceeds 100ms
     */
    public boolean shouldReroute() {
        // With no route set there is no baseline, so this never asks for a reroute.
        if (currentRoute == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // The timestamp moves only when a check actually runs, or when setCurrentRoute is called.
        if (now - lastCheckTimestamp < REROUTE_CHECK_INTERVAL_MS) {
            return false; // Don't check too frequently
        }

        lastCheckTimestamp = now;

        // Compare current performance to baseline
        double avgLatency = calculateAverageLatency();
        double avgPacketLoss = calculateAveragePacketLoss();
        double jitter = calculateJitter();

        // Criteria for re-routing
        boolean latencyDegraded = historySampleCount > 0 && avgLatency > currentRoute.totalLatencyMs * 1.5; // 50% worse
        boolean highPacketLoss = avgPacketLoss > 5.0; // More than 5% loss
        boolean highJitter = jitter > 100; // More than 100ms jitter

        if (latencyDegraded || highPacketLoss || highJitter) {
            System.err.println(String.format(
                "[Tunnely] Network degradation detected - Latency: %dms (baseline: %dms), Loss: %.2f%%, Jitter: %dms",
                (int)avgLatency, currentRoute.totalLatencyMs, avgPacketLoss, (int)jitter
            ));
            return true;
        }

        return false;
    }

    /**
     * Set the current route for comparison
     */
    public void setCurrentRoute(RouteOptimizer.Route route) {
        this.currentRoute = route;
        // Restarting the clock here makes the first check after a route change wait a full
        // interval.
        this.lastCheckTimestamp = System.currentTimeMillis();
        resetMetrics();
    }

    /**
     * Reset all metrics (e.g., after optimizing to new route)
     */
    public void resetMetrics() {
        packetsSent.set(0);
        packetsReceived.set(0);
        totalLatency.set(0);
        latencySamples.set(0);
        // Resetting the index and count empties both rings. Old array contents stay in place but
        // lie beyond the count and are never read.
        historyIndex = 0;
        historySampleCount = 0;
    }

    /**
     * Get current metrics snapshot
     */
    public NetworkMetrics getMetrics() {
        // Latency is the ring-buffer average cast to int. Packet loss is the cumulative value
        // since the last reset, not the averaged history.
        return new NetworkMetrics(
            (int) calculateAverageLatency(),
            calculatePacketLoss(),
            calculateJitter(),
            packetsSent.get(),
            packetsReceived.get()
        );
    }

    /**
     * Snapshot of current network metrics
     */
    public static class NetworkMetrics {
        public final int currentLatencyMs;
        public final double packetLossPercent;
        public final double jitterMs;
        public final int packetsSent;
        public final int packetsReceived;

        public NetworkMetrics(int latency, double packetLoss, double jitter, int sent, int received) {
            this.currentLatencyMs = latency;
            this.packetLossPercent = packetLoss;
            this.jitterMs = jitter;
            this.packetsSent = sent;
            this.packetsReceived = received;
        }

        @Override
        public String toString() {
            return String.format("NetworkMetrics[latency=%dms, loss=%.2f%%, jitter=%.1fms, sent=%d, received=%d]",
                currentLatencyMs, packetLossPercent, jitterMs, packetsSent, packetsReceived);
        }
    }
}
