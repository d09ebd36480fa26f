/*
 * Turns a WorldInfo's scan state into display text for the worlds GUI: a one-line status, a
 * multi-line tooltip, a warning glyph, a short summary, and download block or warning messages,
 * plus flags for which buttons appear. Every method is static and keeps no state. Each method
 * handles a null world itself, returning a fallback string, an empty list, false or null instead
 * of failing. States are checked in a fixed order, so quarantine wins over scanning or pending.
 * The "infected", "failed" and "clean" statuses are matched as literal strings.
 */
package org.braretec.tunnelyrefab.worlds.ui;

import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyrefab.worlds.ScanResultDetails;
import org.braretec.tunnelyrefab.worlds.WorldInfo;

/**
 * Helper class for rendering scan status in worlds GUI
 */
public class ScanStatusRenderer {
    
    /**
     * Get formatted scan status text for display
     */
    public static String getStatusText(WorldInfo world, boolean detailed) {
        // A null world yields "Unknown" rather than an exception, so the caller always gets text
        // to render.
        if (world == null) {
            return "Unknown";
        }
        
        // The threat variant is used only when detailed text is asked for and the world is
        // quarantined or its status is exactly "infected"; a "failed" world still gets the plain
        // text in detailed mode.
        if (detailed && (world.isQuarantined() || "infected".equals(world.getScanStatus()))) {
            return world.getFormattedScanStatusWithThreat();
        }
        
        return world.getFormattedScanStatus();
    }
    
    /**
     * Get tooltip text for scan status
     */
    public static List<String> getStatusTooltip(WorldInfo world) {
        List<String> tooltip = new ArrayList<>();
        
        if (world == null) {
            tooltip.add("Unknown scan status");
            return tooltip;
        }
        
        // The status line is always first, even when no branch below adds anything.
        tooltip.add("Scan Status: " + world.getFormattedScanStatus());
        
        if (world.getScanCompletedAt() != null) {
            tooltip.add("Last scanned: " + world.getScanCompletedAt());
        }
        
        // At most one branch of this chain applies, and quarantine is tested first, so a
        // quarantined world that also reports scanning shows only the quarantine lines. Empty
        // strings act as blank spacer lines.
        if (world.isQuarantined()) {
            tooltip.add("");
            tooltip.add("⚠️ This world is quarantined");
            tooltip.add("It failed security scanning");
            
            ScanResultDetails details = world.getScanResultDetails();
            // Without details, the threat line and the report hint are left out and only the
            // quarantine notice remains.
            if (details != null) {
                tooltip.add("Threat: " + details.getFormattedThreatLevel());
                tooltip.add("");
                tooltip.add("Click 'View Report' for details");
            }
        } else if (world.isScanning()) {
            tooltip.add("");
            tooltip.add("Please wait while scanning...");
        } else if (world.isScanPending()) {
            tooltip.add("");
            tooltip.add("Waiting to be scanned");
        } else if ("clean".equals(world.getScanStatus())) {
            tooltip.add("");
            tooltip.add("✓ No threats detected");
        }
        
        return tooltip;
    }
    
    /**
     * Check if world should show action buttons (report, rescan, etc.)
     */
    public static boolean shouldShowActionButtons(WorldInfo world) {
        if (world == null) {
            return false;
        }
        
        // Show for quarantined, failed, or pending scans
        return world.isQuarantined() || 
               "failed".equals(world.getScanStatus()) ||
               world.isScanPending();
    }
    
    /**
     * Check if world should show report button
     */
    public static boolean shouldShowReportButton(WorldInfo world) {
        // Report needs quarantine, while rescan needs failed or pending; together they give
        // exactly the conditions of shouldShowActionButtons.
        return world != null && world.isQuarantined();
    }
    
    /**
     * Check if world should show rescan button
     */
    public static boolean shouldShowRescanButton(WorldInfo world) {
        return world != null && (
            "failed".equals(world.getScanStatus()) ||
            world.isScanPending()
        );
    }
    
    /**
     * Get warning icon/text for world card
     */
    public static String getWarningIcon(WorldInfo world) {
        if (world == null) {
            return "";
        }
        
        // Quarantine and high threat share one glyph. Because they are tested before the status
        // checks, a high-threat world whose status is "clean" shows the warning, not the check
        // mark.
        if (world.isQuarantined()) {
            return "⚠";  // Warning triangle
        }
        
        if (world.isHighThreat()) {
            return "⚠";  // Warning triangle
        }
        
        if ("failed".equals(world.getScanStatus())) {
            return "❌";  // Cross mark
        }
        
        if ("clean".equals(world.getScanStatus())) {
            return "✓";  // Check mark
        }
        
        return "";
    }
    
    /**
     * Get short world description with status
     */
    public static List<String> getWorldSummary(WorldInfo world) {
        List<String> summary = new ArrayList<>();
        
        if (world == null) {
            return summary;
        }
        
        summary.add(world.getName());
        // With detailed set to true, a quarantined or infected world shows its threat on this
        // line.
        summary.add("Status: " + getStatusText(world, true));
        summary.add("Downloads: " + world.getFormattedDownloadCount());
        
        // The rating line is skipped when the rating count is zero or below.
        if (world.getRatingCount() > 0) {
            summary.add("Rating: " + world.getFormattedRating());
        }
        
        return summary;
    }
    
    /**
     * Check if download should be blocked
     */
    public static String getDownloadBlockReason(WorldInfo world) {
        if (world == null) {
            return "World not found";
        }
        
        // A non-null return blocks the download and null allows it; a null world also returns a
        // message, so it is blocked too.
        if (world.isQuarantined()) {
            return "⚠️ This world is quarantined and cannot be downloaded.\nIt failed security scanning.";
        }
        
        return null;  // No block
    }
    
    /**
     * Check if download should show warning
     */
    public static String getDownloadWarning(WorldInfo world) {
        // Unlike getDownloadBlockReason, a null world here returns null, meaning no warning.
        // Scanning is checked before pending.
        if (world == null) {
            return null;
        }
        
        if (world.isScanning()) {
            return "⏳ This world is currently being scanned.\nPlease try again in a few moments.";
        }
        
        if (world.isScanPending()) {
            return "⏱️ This world hasn't been scanned yet.\nIt may contain unsafe content.\n\nDownload anyway?";
        }
        
        return null;
    }
}
