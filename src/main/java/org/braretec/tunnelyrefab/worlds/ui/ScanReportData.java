/*
 * Wraps one world and its scan details and exposes them as display-ready strings, ARGB colours and
 * titled sections of coloured lines for a scan report view. Most accessors cope with a null world
 * or missing details by returning placeholder text, GRAY, null or an empty list. getAllSections
 * assembles the blocked-threat, warning and detection sections in that fixed order, skipping any
 * that have nothing to show. Colours come from ScanStatusColors, and detection lines are coloured
 * by their own severity string.
 */
package org.braretec.tunnelyrefab.worlds.ui;

import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyrefab.worlds.ScanResultDetails;
import org.braretec.tunnelyrefab.worlds.WorldInfo;

/**
 * Formatted scan report data for display
 * Provides formatted sections with proper structure
 */
public class ScanReportData {
    
    private final WorldInfo world;
    private final ScanResultDetails details;
    
    public ScanReportData(WorldInfo world) {
        this.world = world;
        // Details are read once here. A later replacement of the world's details is not picked up,
        // and a null world leaves details null, which every details-based getter checks first.
        this.details = world != null ? world.getScanResultDetails() : null;
    }
    
    /**
     * Get world name
     */
    public String getWorldName() {
        return world != null ? world.getName() : "Unknown World";
    }
    
    /**
     * Get threat level (formatted)
     */
    public String getThreatLevel() {
        // Falls back to the literal UNKNOWN when there are no details.
        return details != null ? details.getFormattedThreatLevel() : "UNKNOWN";
    }
    
    /**
     * Get threat level color
     */
    public int getThreatColor() {
        if (details == null) return ScanStatusColors.GRAY;
        // The level string goes through ScanStatusColors.getThreatColor, which lowercases it. For
        // example "High" maps to ORANGE, while an unrecognised level maps to WHITE.
        return ScanStatusColors.getThreatColor(details.getThreatLevel());
    }
    
    /**
     * Get status text
     */
    public String getStatus() {
        if (details == null) return "UNKNOWN";
        // Any details that are not safe read as QUARANTINED; the world's own quarantine flag,
        // which isQuarantined reads, is not consulted here.
        return details.isSafe() ? "SAFE" : "QUARANTINED";
    }
    
    /**
     * Get status color
     */
    public int getStatusColor() {
        if (details == null) return ScanStatusColors.GRAY;
        return details.isSafe() ? ScanStatusColors.GREEN : ScanStatusColors.RED;
    }
    
    /**
     * Get formatted blocked threats section
     */
    public ScanReportSection getBlockedThreats() {
        // Returns null rather than an empty section so getAllSections can drop it. Each blocked
        // file string becomes one ORANGE line under a RED title.
        if (details == null || !details.hasBlockedFiles()) return null;
        
        ScanReportSection section = new ScanReportSection();
        section.title = "\ud83d\udeab Detected Threats";
        section.titleColor = ScanStatusColors.RED;
        section.items = new ArrayList<>();
        
        for (String threat : details.getBlockedFiles()) {
            ScanReportItem item = new ScanReportItem();
            item.text = threat;
            item.color = ScanStatusColors.ORANGE;
            section.items.add(item);
        }
        
        return section;
    }
    
    /**
     * Get formatted warnings section
     */
    public ScanReportSection getWarnings() {
        // Same null-instead-of-empty rule as getBlockedThreats; here the title and every line are
        // YELLOW.
        if (details == null || !details.hasWarnings()) return null;
        
        ScanReportSection section = new ScanReportSection();
        section.title = "\u26a0\ufe0f Warnings";
        section.titleColor = ScanStatusColors.YELLOW;
        section.items = new ArrayList<>();
        
        for (String warning : details.getWarnings()) {
            ScanReportItem item = new ScanReportItem();
            item.text = warning;
            item.color = ScanStatusColors.YELLOW;
            section.items.add(item);
        }
        
        return section;
    }
    
    /**
     * Get formatted detection details section
     */
    public ScanReportSection getDetectionDetails() {
        if (details == null || details.getDetectionDetails().isEmpty()) return null;
        
        ScanReportSection section = new ScanReportSection();
        section.title = "\ud83d\udd0d Detection Details";
        section.titleColor = ScanStatusColors.WHITE;
        section.items = new ArrayList<>();
        
        for (ScanResultDetails.DetectionDetail detail : details.getDetectionDetails()) {
            ScanReportItem item = new ScanReportItem();
            // Example: severity "high" with description "x" gives "[HIGH] x" in ORANGE.
            // Uppercasing affects only the text, and the colour lookup lowercases, so the
            // severity's case never changes the colour.
            item.text = "[" + detail.getSeverity().toUpperCase() + "] " + detail.getDescription();
            item.color = ScanStatusColors.getSeverityColor(detail.getSeverity());
            section.items.add(item);
        }
        
        return section;
    }
    
    /**
     * Get all sections for display
     */
    public List<ScanReportSection> getAllSections() {
        // Order is fixed: blocked threats, then warnings, then detection details. A report without
        // details yields an empty list, never null.
        List<ScanReportSection> sections = new ArrayList<>();
        
        ScanReportSection blocked = getBlockedThreats();
        if (blocked != null) sections.add(blocked);
        
        ScanReportSection warnings = getWarnings();
        if (warnings != null) sections.add(warnings);
        
        ScanReportSection detections = getDetectionDetails();
        if (detections != null) sections.add(detections);
        
        return sections;
    }
    
    /**
     * Check if report has any content
     */
    public boolean hasDetails() {
        // True whenever details exist, even if getAllSections would return no sections.
        return details != null;
    }
    
    /**
     * Check if world is quarantined
     */
    public boolean isQuarantined() {
        // Reads the world's quarantine flag, unlike getStatus, which derives its text from
        // details.isSafe.
        return world != null && world.isQuarantined();
    }
    
    /**
     * Get the world ID
     */
    public String getWorldId() {
        // Returns null for a null world, unlike the text getters, which return placeholders.
        return world != null ? world.getId() : null;
    }
    
    /**
     * Get title bar text
     */
    public String getTitle() {
        return "Security Scan Report";
    }
    
    /**
     * Get author name
     */
    public String getAuthor() {
        return world != null ? world.getAuthorUsername() : "Unknown";
    }
    
    /**
     * Scan report section
     */
    public static class ScanReportSection {
        public String title;
        public int titleColor;
        /**
         * Stays null until a builder fills it. Sections built by this class always get a list with
         * at least one item.
         */
        public List<ScanReportItem> items;
    }
    
    /**
     * Scan report item
     */
    public static class ScanReportItem {
        public String text;
        public int color;
    }
}
