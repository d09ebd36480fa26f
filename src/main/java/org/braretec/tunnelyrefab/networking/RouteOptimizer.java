package org.braretec.tunnelyrefab.networking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Optimal Route Finder
 * 
 * Implements multi-hop routing algorithms to find the fastest path
 * through the relay hierarchy. Considers latency, reliability, and hop count.
 */
public class RouteOptimizer {
    
    // Weights for scoring routes
    private static final int HOP_PENALTY_MS = 10;  // Each hop adds 10ms penalty
    /**
     * Each hop after the client relay multiplies reliability by 0.98, so a path of three relays
     * scores 1.0 * 0.98 * 0.98 = 0.9604.
     */
    private static final double RELIABILITY_DECAY_PER_HOP = 0.02;  // 2% loss per hop
    private static final int MAX_HOPS = 3;
    
    /**
     * Represents a relay node in the network
     */
    public static class RelayNode {
        public String id;
        public String region;
        public String url;
        /**
         * Stays 0 unless the caller sets it, and it becomes the starting latency of every route
         * from this relay.
         */
        public int latencyFromClient;
        /**
         * Only these entries are explored as edges, and their ids must also appear in
         * availableRelays or the search skips them.
         */
        public Map<String, Integer> latencyToRelays; // relay_id -> latency_ms
        
        public RelayNode(String id, String region, String url) {
            this.id = id;
            this.region = region;
            this.url = url;
            this.latencyFromClient = 0;
            this.latencyToRelays = new HashMap<>();
        }
    }
    
    /**
     * Represents a calculated route through the network
     */
    public static class Route {
        public List<RelayNode> hops;
        public int totalLatencyMs;
        public double reliabilityScore;
        public int hopCount;
        
        public Route(List<RelayNode> hops, int totalLatency, double reliability) {
            // The list is copied, and hopCount counts every relay in it, including the client's
            // own relay, so a direct client-to-host route has 2 hops.
            this.hops = new ArrayList<>(hops);
            this.totalLatencyMs = totalLatency;
            this.reliabilityScore = reliability;
            this.hopCount = hops.size();
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Route[").append(hopCount).append(" hops, ");
            sb.append(totalLatencyMs).append("ms, ");
            sb.append(String.format("%.2f", reliabilityScore * 100)).append("% reliable]: ");
            
            for (int i = 0; i < hops.size(); i++) {
                sb.append(hops.get(i).id);
                if (i < hops.size() - 1) sb.append(" → ");
            }
            
            return sb.toString();
        }
    }
    
    /**
     * Find the fastest route from client to host
     * Uses Dijkstra-like algorithm with custom scoring
     */
    public static Route findOptimalRoute(
        RelayNode clientRelay,
        RelayNode hostRelay,
        List<RelayNode> availableRelays,
        int maxHops
    ) {
        // A null client or host relay gives no route at all, not even the fallback.
        if (clientRelay == null || hostRelay == null) {
            return null;
        }
        
        // If already assigned to same relay, no route calculation needed
        if (clientRelay.id.equals(hostRelay.id)) {
            // Same relay on both sides gives a one-relay route with full reliability and no edge
            // latency.
            return new Route(
                Collections.singletonList(clientRelay),
                clientRelay.latencyFromClient,
                1.0
            );
        }
        
        // Use Dijkstra with custom scoring
        PriorityQueue<RouteCandidate> pq = new PriorityQueue<>(
            Comparator.comparingInt(r -> r.score)
        );
        
        // Holds, per relay id, the lowest-scored candidate seen so far; a candidate is only queued
        // when it beats the one stored here.
        Map<String, RouteCandidate> bestRoutes = new HashMap<>();
        
        // Start with client relay
        RouteCandidate start = new RouteCandidate(
            clientRelay,
            new ArrayList<>(Collections.singletonList(clientRelay)),
            clientRelay.latencyFromClient,
            1.0
        );
        pq.add(start);
        bestRoutes.put(clientRelay.id, start);
        
        // Explore routes
        while (!pq.isEmpty()) {
            // Candidates come out lowest score first, so the first candidate that reaches the host
            // is the one returned.
            RouteCandidate current = pq.poll();
            
            // Reached target
            if (current.relay.id.equals(hostRelay.id)) {
                return new Route(current.path, current.totalLatency, current.reliability);
            }
            
            // Exceeded max hops
            if (current.path.size() >= maxHops) {
                continue;
            }
            
            // Explore neighbors
            for (Map.Entry<String, Integer> neighbor : current.relay.latencyToRelays.entrySet()) {
                String neighborId = neighbor.getKey();
                int edgeLatency = neighbor.getValue();
                
                // Find neighbor node
                RelayNode neighborRelay = findRelayById(availableRelays, neighborId);
                // The host is reachable by search only if it is also in availableRelays, because
                // neighbours are resolved through that list.
                if (neighborRelay == null) continue;
                
                // Skip if already in path (no cycles)
                if (isInPath(current.path, neighborId)) continue;
                
                // Create new route candidate
                List<RelayNode> newPath = new ArrayList<>(current.path);
                newPath.add(neighborRelay);
                
                int newLatency = current.totalLatency + edgeLatency;
                double newReliability = current.reliability * (1.0 - RELIABILITY_DECAY_PER_HOP);
                
                RouteCandidate candidate = new RouteCandidate(
                    neighborRelay,
                    newPath,
                    newLatency,
                    newReliability
                );
                
                // Only keep if better than existing
                RouteCandidate existing = bestRoutes.get(neighborId);
                // Ties keep the earlier candidate; a replaced candidate stays in the queue and may
                // still be polled and expanded.
                if (existing == null || candidate.score < existing.score) {
                    bestRoutes.put(neighborId, candidate);
                    pq.add(candidate);
                }
            }
        }
        
        // No route found - fallback to direct connection
        Integer fallbackLatency = clientRelay.latencyToRelays.get(hostRelay.id);
        // Reached when the search runs out, for example when the host lies beyond maxHops. Direct
        // entries of 9999 or more are never used. Reliability 0.98 matches one hop of decay.
        if (fallbackLatency != null && fallbackLatency < 9999) {
            return new Route(
                Arrays.asList(clientRelay, hostRelay),
                clientRelay.latencyFromClient + fallbackLatency,
                0.98
            );
        }
        
        // Null means neither the search nor a direct entry produced a route.
        return null;
    }
    
    /**
     * Check if relay is already in the path (prevents cycles)
     */
    private static boolean isInPath(List<RelayNode> path, String relayId) {
        for (RelayNode node : path) {
            // Relays are matched by id, not by object identity.
            if (node.id.equals(relayId)) return true;
        }
        return false;
    }
    
    /**
     * Find relay node by ID
     */
    private static RelayNode findRelayById(List<RelayNode> relays, String id) {
        for (RelayNode relay : relays) {
            if (relay.id.equals(id)) return relay;
        }
        return null;
    }
    
    /**
     * Candidate route for pathfinding
     */
    private static class RouteCandidate {
        RelayNode relay;
        List<RelayNode> path;
        int totalLatency;
        double reliability;
        int score; // Lower is better
        
        /**
         * The path is stored as given, not copied, so each caller passes a new list.
         */
        RouteCandidate(RelayNode relay, List<RelayNode> path, int latency, double reliability) {
            this.relay = relay;
            this.path = path;
            this.totalLatency = latency;
            this.reliability = reliability;
            
            // Calculate score (lower is better)
            // Score = latency + hop_penalty - (reliability * 50)
            this.score = calculateScore(latency, path.size(), reliability);
        }
        
        /**
         * Example: latency 120, 3 relays, reliability 0.9604 gives 120 + 30 - (int)48.02 = 102.
         * The cast truncates, and short low-latency paths can score below zero.
         */
        private int calculateScore(int latency, int hops, double reliability) {
            int hopPenalty = hops * HOP_PENALTY_MS;
            int reliabilityBonus = (int)(reliability * 50);
            return latency + hopPenalty - reliabilityBonus;
        }
    }
    
    /**
     * Quick route check - is multi-hop necessary?
     * Returns true if clients are in different regions
     */
    public static boolean shouldUseMultiHop(RelayNode clientRelay, RelayNode hostRelay) {
        // The id check comes first, so a relay compared with itself never reaches the region
        // compare. clientRelay.region must be non-null.
        if (clientRelay.id.equals(hostRelay.id)) return false;
        if (clientRelay.region.equals(hostRelay.region)) return false;
        
        return true;
    }
    
    /**
     * Estimate backbone latency between two regions
     */
    public static int estimateBackboneLatency(String fromRegion, String toRegion) {
        // Rebuilt on every call. Keys are the exact, case-sensitive codes NA, EU, SA and APAC, and
        // the table is symmetric.
        Map<String, Map<String, Integer>> regionLatencies = new HashMap<>();
        
        // North America
        Map<String, Integer> na = new HashMap<>();
        na.put("NA", 20);
        na.put("EU", 100);
        na.put("SA", 150);
        na.put("APAC", 200);
        regionLatencies.put("NA", na);
        
        // Europe
        Map<String, Integer> eu = new HashMap<>();
        eu.put("NA", 100);
        eu.put("EU", 20);
        eu.put("SA", 180);
        eu.put("APAC", 180);
        regionLatencies.put("EU", eu);
        
        // South America
        Map<String, Integer> sa = new HashMap<>();
        sa.put("NA", 150);
        sa.put("EU", 180);
        sa.put("SA", 30);
        sa.put("APAC", 300);
        regionLatencies.put("SA", sa);
        
        // Asia-Pacific
        Map<String, Integer> apac = new HashMap<>();
        apac.put("NA", 200);
        apac.put("EU", 180);
        apac.put("SA", 300);
        apac.put("APAC", 30);
        regionLatencies.put("APAC", apac);
        
        // An unknown or null region on either side falls through to the default of 150.
        Map<String, Integer> fromMap = regionLatencies.get(fromRegion);
        if (fromMap != null && fromMap.containsKey(toRegion)) {
            return fromMap.get(toRegion);
        }
        
        return 150; // Default estimate
    }
}
