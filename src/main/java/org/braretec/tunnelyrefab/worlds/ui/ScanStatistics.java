package org.braretec.tunnelyrefab.worlds.ui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Scan statistics parser and formatter
 * Parses a scan statistics JSON response
 */
public class ScanStatistics {
    
    /**
     * Counts stay 0 for any key that is absent or unreadable.
     */
    private int totalWorlds;
    private int pendingScans;
    private int scanning;
    private int clean;
    private int infected;
    private int failed;
    private int quarantined;
    private String lastUpdated;
    
    /**
     * Parse statistics from JSON
     * 
     * @param statsJson The statistics JSON response
     * @return Parsed statistics object or null if parsing fails
     */
    public static ScanStatistics parse(String statsJson) {
        // Null or empty input returns null, as does any parse failure caught below. Callers must
        // handle a null result.
        if (statsJson == null || statsJson.isEmpty()) {
            return null;
        }

        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(statsJson, JsonObject.class);

            ScanStatistics stats = new ScanStatistics();
            stats.totalWorlds = getInt(json, "total_worlds");
            stats.pendingScans = getInt(json, "pending_scans");
            stats.scanning = getInt(json, "scanning");
            stats.clean = getInt(json, "clean");
            stats.infected = getInt(json, "infected");
            stats.failed = getInt(json, "failed");
            stats.quarantined = getInt(json, "quarantined");
            stats.lastUpdated = getString(json, "last_updated");

            return stats;

        } catch (Exception e) {
            System.err.println("[ScanStatistics] Failed to parse: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get formatted statistics text for display
     */
    public String getFormatted() {
        StringBuilder sb = new StringBuilder();

        sb.append("=== Scan Statistics ===\n\n");
        sb.append("Total Worlds: ").append(totalWorlds).append("\n");
        sb.append("\nScan Status:\n");
        sb.append("  \u2713 Clean: ").append(clean).append(" (").append(getPercentage(clean)).append("%)\n");
        sb.append("  \u23f1 Pending: ").append(pendingScans).append(" (").append(getPercentage(pendingScans)).append("%)\n");
        sb.append("  \u23f3 Scanning: ").append(scanning).append(" (").append(getPercentage(scanning)).append("%)\n");
        sb.append("  \u26a0 Infected: ").append(infected).append(" (").append(getPercentage(infected)).append("%)\n");
        sb.append("  \u274c Failed: ").append(failed).append(" (").append(getPercentage(failed)).append("%)\n");
        // Quarantined is shown as a plain count without a percentage, as in getItems.
        sb.append("\nQuarantined: ").append(quarantined).append("\n");

        if (lastUpdated != null) {
            sb.append("\nLast Updated: ").append(lastUpdated);
        }

        return sb.toString();
    }

    /**
     * Get statistics as formatted items for UI display
     */
    public StatItem[] getItems() {
        return new StatItem[] {
            new StatItem("Total Worlds", String.valueOf(totalWorlds), ScanStatusColors.WHITE),
            new StatItem("Clean", String.valueOf(clean) + " (" + getPercentage(clean) + "%)", ScanStatusColors.GREEN),
            new StatItem("Pending", String.valueOf(pendingScans) + " (" + getPercentage(pendingScans) + "%)", ScanStatusColors.YELLOW),
            new StatItem("Scanning", String.valueOf(scanning) + " (" + getPercentage(scanning) + "%)", ScanStatusColors.YELLOW),
            new StatItem("Infected", String.valueOf(infected) + " (" + getPercentage(infected) + "%)", ScanStatusColors.RED),
            new StatItem("Failed", String.valueOf(failed) + " (" + getPercentage(failed) + "%)", ScanStatusColors.ORANGE),
            new StatItem("Quarantined", String.valueOf(quarantined), ScanStatusColors.RED),
        };
    }

    /**
     * Calculate percentage
     */
    private String getPercentage(int count) {
        // An empty total gives "0" rather than dividing by zero. For example, 3 of 8 gives 37.5,
        // shown as "37.5". String.format uses the default locale, so the decimal separator may be
        // a comma.
        if (totalWorlds == 0) return "0";
        // There is no clamping, so a count larger than the total shows above 100.
        double pct = (count * 100.0) / totalWorlds;
        return String.format("%.1f", pct);
    }

    /**
     * Helper to safely extract integer
     */
    private static int getInt(JsonObject json, String key) {
        try {
            // A value that cannot be read as an int, such as an object or array, yields 0 instead
            // of failing the whole parse.
            return json.has(key) ? json.get(key).getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Helper to safely extract string
     */
    private static String getString(JsonObject json, String key) {
        try {
            // Primitive values come back as text; other kinds of value yield null.
            return json.has(key) ? json.get(key).getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Getters
    public int getTotalWorlds() { return totalWorlds; }
    public int getPendingScans() { return pendingScans; }
    public int getScanning() { return scanning; }
    public int getClean() { return clean; }
    public int getInfected() { return infected; }
    public int getFailed() { return failed; }
    public int getQuarantined() { return quarantined; }
    public String getLastUpdated() { return lastUpdated; }

    /**
     * Calculate scan completion percentage
     */
    public double getCompletionRate() {
        // An empty total counts as fully complete. For example, a total of 10 with 2 pending and 1
        // scanning gives 70.0.
        if (totalWorlds == 0) return 100.0;
        int incomplete = pendingScans + scanning;
        return ((totalWorlds - incomplete) * 100.0) / totalWorlds;
    }

    /**
     * Calculate safety percentage (clean worlds only)
     */
    public double getSafetyRate() {
        // An empty total reports 100% safety but a 0% threat rate.
        if (totalWorlds == 0) return 100.0;
        return (clean * 100.0) / totalWorlds;
    }

    /**
     * Calculate threat rate (infected worlds only)
     */
    public double getThreatRate() {
        if (totalWorlds == 0) return 0;
        return (infected * 100.0) / totalWorlds;
    }

    /**
     * Stat item for UI display
     */
    public static class StatItem {
        public final String label;
        public final String value;
        public final int color;

        public StatItem(String label, String value, int color) {
            this.label = label;
            this.value = value;
            this.color = color;
        }
    }
}
