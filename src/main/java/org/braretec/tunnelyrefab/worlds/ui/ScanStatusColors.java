package org.braretec.tunnelyrefab.worlds.ui;

import org.braretec.tunnelyrefab.worlds.WorldInfo;

/**
 * Color scheme for scan status visualization
 * Provides consistent color coding across UI
 * 
 * Color meanings:
 * - Red: Infected, Quarantined, Critical
 * - Yellow: Pending, Scanning, Warning
 * - Green: Clean, Safe
 * - Gray: Failed, Unknown, Incomplete
 */
public class ScanStatusColors {
    
    // Color constants (ARGB format)
    public static final int RED = 0xFFFF3333;          // Infected/Critical
    /**
     * The colors are ARGB, and alpha 0xFF makes them fully opaque.
     */
    public static final int ORANGE = 0xFFFF9933;       // Warning
    public static final int YELLOW = 0xFFFFCC33;       // Pending/Scanning
    public static final int GREEN = 0xFF33FF33;        // Clean/Safe
    public static final int GRAY = 0xFF999999;         // Unknown/Failed
    public static final int WHITE = 0xFFFFFFFF;        // Text
    public static final int DARK_RED = 0xFF660000;     // Critical
    public static final int LIGHT_BLUE = 0xFF3366FF;   // Info
    
    /**
     * Get color for scan status string
     * 
     * @param world The world with scan status
     * @return ARGB color constant
     */
    public static int getStatusColor(WorldInfo world) {
        if (world == null) return GRAY;

        String status = world.getScanStatus();
        boolean isQuarantined = world.isQuarantined();

        // Quarantined or infected: red for high threat, orange otherwise
        if (isQuarantined || "infected".equals(status)) {
            if (world.isHighThreat()) {
                return RED;
            }
            return ORANGE;
        }

        // Switch on scan status
        switch (status) {
            case "clean":
                return GREEN;
            case "pending":
            case "scanning":
                return YELLOW;
            // A failed scan and any unknown status share gray.
            case "failed":
                return GRAY;
            default:
                return GRAY;
        }
    }

    /**
     * Get background color for world card (with opacity)
     * Uses lower alpha for subtle background highlighting
     */
    public static int getStatusBackgroundColor(WorldInfo world) {
        // The background colors use alpha 0x80, about half opacity, and follow the same decision
        // order as getStatusColor.
        if (world == null) return 0x80000000;  // Semi-transparent black

        if (world.isQuarantined() || "infected".equals(world.getScanStatus())) {
            if (world.isHighThreat()) {
                return 0x80660000;  // Dark red
            }
            return 0x80663300;      // Dark orange
        }

        switch (world.getScanStatus()) {
            case "clean":
                return 0x80006600;  // Dark green
            case "pending":
            case "scanning":
                return 0x80666600;  // Dark yellow
            case "failed":
                return 0x80333333;  // Dark gray
            default:
                return 0x80000000;  // Black
        }
    }

    /**
     * Get color for threat level string
     */
    public static int getThreatColor(String threatLevel) {
        if (threatLevel == null) return GRAY;

        // Matching ignores case. "none" and any unrecognised level give white, while a null level
        // gives gray.
        switch (threatLevel.toLowerCase()) {
            case "critical":
                return RED;
            case "high":
                return ORANGE;
            case "medium":
                return YELLOW;
            case "low":
                return GREEN;
            case "none":
            default:
                return WHITE;
        }
    }

    /**
     * Get color for severity string (used in detection details)
     */
    public static int getSeverityColor(String severity) {
        // Severity uses the same mapping as threat level, so the two scales must share names.
        return getThreatColor(severity);
    }
}
