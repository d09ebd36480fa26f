/*
 * Tests RouteOptimizer on small hand-built relay graphs. Each relay carries its latency from the
 * client and a map of latencies to other relays keyed by id. findOptimalRoute returns the hops,
 * total latency, hop count and reliability, or null when there is no route. The file also checks
 * the region rule for multi-hop and the fixed backbone latency table.
 */
package org.braretec.tunnelyrefab.networking;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class RouteOptimizerTest {

    /**
     * Builds a relay whose URL is derived from its id and sets latencyFromClient; the tests add
     * links to other relays through latencyToRelays.
     */
    private static RouteOptimizer.RelayNode relay(String id, String region, int fromClient) {
        RouteOptimizer.RelayNode node = new RouteOptimizer.RelayNode(id, region, "wss://" + id + ".example");
        node.latencyFromClient = fromClient;
        return node;
    }

    @Test
    void findsTheCheaperTwoHopRouteOverASlowDirectLink() {
        RouteOptimizer.RelayNode na = relay("na", "NA", 20);
        RouteOptimizer.RelayNode eu = relay("eu", "EU", 0);
        RouteOptimizer.RelayNode apac = relay("apac", "APAC", 0);
        // The direct link costs 20 + 400 = 420 ms and the detour through eu costs 20 + 80 + 100 =
        // 200 ms, so the cheaper path passes through three relays.
        na.latencyToRelays.put("apac", 400);
        na.latencyToRelays.put("eu", 80);
        eu.latencyToRelays.put("apac", 100);

        RouteOptimizer.Route route = RouteOptimizer.findOptimalRoute(na, apac, List.of(na, eu, apac), 3);

        assertNotNull(route);
        assertEquals(List.of("na", "eu", "apac"), route.hops.stream().map(h -> h.id).toList());
        assertEquals(200, route.totalLatencyMs);
        // hopCount counts relays including both ends, not links: three relays joined by two links
        // give 3.
        assertEquals(3, route.hopCount);
        assertTrue(route.reliabilityScore < 1.0);
    }

    @Test
    void sameRelayIsOneHopAndMissingEndsGiveNoRoute() {
        RouteOptimizer.RelayNode na = relay("na", "NA", 35);
        RouteOptimizer.Route same = RouteOptimizer.findOptimalRoute(na, na, List.of(na), 3);
        // When the start equals the end, the route has a single relay and its latency is only the
        // client's 35 ms.
        assertEquals(1, same.hopCount);
        assertEquals(35, same.totalLatencyMs);
        assertNull(RouteOptimizer.findOptimalRoute(null, na, List.of(na), 3));
    }

    @Test
    void hopLimitFallsBackToTheDirectLinkAndUnreachableGivesNull() {
        RouteOptimizer.RelayNode a = relay("a", "NA", 10);
        RouteOptimizer.RelayNode b = relay("b", "EU", 0);
        a.latencyToRelays.put("b", 90);

        // maxHops 1: the search stops at the start, the direct link is the fallback
        RouteOptimizer.Route fallback = RouteOptimizer.findOptimalRoute(a, b, List.of(a, b), 1);
        // The fallback counts both relays and costs 10 ms from the client plus the 90 ms link,
        // which is 100.
        assertEquals(2, fallback.hopCount);
        assertEquals(100, fallback.totalLatencyMs);
        assertEquals(0.98, fallback.reliabilityScore);

        a.latencyToRelays.put("b", 9999);
        // With the link at 9999 and b missing from the relay list, no route at all is returned.
        assertNull(RouteOptimizer.findOptimalRoute(a, b, List.of(a), 1));
    }

    @Test
    void multiHopOnlyAcrossRegionsAndBackboneEstimates() {
        assertFalse(RouteOptimizer.shouldUseMultiHop(relay("a", "EU", 0), relay("b", "EU", 0)));
        assertTrue(RouteOptimizer.shouldUseMultiHop(relay("a", "EU", 0), relay("b", "NA", 0)));
        // Known region pairs use fixed values, and an unknown region such as MARS gets 150.
        assertEquals(100, RouteOptimizer.estimateBackboneLatency("NA", "EU"));
        assertEquals(300, RouteOptimizer.estimateBackboneLatency("SA", "APAC"));
        assertEquals(150, RouteOptimizer.estimateBackboneLatency("MARS", "EU"));
    }
}
