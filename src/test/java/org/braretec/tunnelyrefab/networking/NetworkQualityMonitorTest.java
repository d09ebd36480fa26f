/*
 * Exercises NetworkQualityMonitor's running counters: latency samples and sent and received
 * packets feed getMetrics. shouldReroute answers false both with no route and right after a route
 * is set.
 */
package org.braretec.tunnelyrefab.networking;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class NetworkQualityMonitorTest {

    @Test
    void metricsReportLatencyLossAndJitter() {
        NetworkQualityMonitor monitor = new NetworkQualityMonitor();
        monitor.recordLatency(40);
        monitor.recordLatency(60);
        for (int i = 0; i < 4; i++) monitor.recordPacketSent();
        for (int i = 0; i < 3; i++) monitor.recordPacketReceived();

        NetworkQualityMonitor.NetworkMetrics metrics = monitor.getMetrics();

        // Samples of 40 and 60 ms give 50, and each sample lies 10 ms from that value, which
        // matches the expected jitter.
        assertEquals(50, metrics.currentLatencyMs);
        // One of four sent packets never arrives: 1 / 4 = 25 percent.
        assertEquals(25.0, metrics.packetLossPercent, 1e-9);
        assertEquals(10.0, metrics.jitterMs, 1e-9);
        assertEquals(4, metrics.packetsSent);
        assertEquals(3, metrics.packetsReceived);
    }

    @Test
    void noSamplesMeansNoLossNoJitterAndNoReroute() {
        NetworkQualityMonitor monitor = new NetworkQualityMonitor();
        // With zero packets and no latency samples, both figures must be exactly 0, not NaN.
        assertEquals(0.0, monitor.calculatePacketLoss());
        assertEquals(0.0, monitor.calculateJitter());
        assertFalse(monitor.shouldReroute()); // no route to compare with

        // a route was just set: checks are held back for a minute even when the link is bad
        RouteOptimizer.RelayNode node = new RouteOptimizer.RelayNode("a", "EU", "wss://a.example");
        monitor.setCurrentRoute(new RouteOptimizer.Route(List.of(node), 10, 1.0));
        monitor.recordLatency(900);
        assertFalse(monitor.shouldReroute());
    }
}
