package org.braretec.tunnelyrefab.worlds.ui;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyrefab.worlds.WorldInfo;

/**
 * Badges for world features
 * 
 * Defines various badges that can be displayed on world cards
 * to highlight special characteristics or statuses.
 */
public class WorldBadge {
    /**
     * Badge types
     */
    public enum BadgeType {
        VERIFIED,       // ✓ Verified safe (clean scan)
        SCANNING,       // ⏳ Currently being scanned
        PENDING,        // ⏱️ Scan pending
        FEATURED,       // ⭐ Featured world
        POPULAR,        // 🔥 Popular world
        NEW             // 🆕 Recently uploaded
    }
    
    /**
     * Badge information
     */
    public static class BadgeInfo {
        public final BadgeType type;
        public final String text;
        public final String tooltip;
        public final int textColor;
        public final int backgroundColor;
        
        /**
         * The fields are final and public, so a badge cannot change after it is built.
         */
        public BadgeInfo(BadgeType type, String text, String tooltip, int textColor, int backgroundColor) {
            this.type = type;
            this.text = text;
            this.tooltip = tooltip;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }
    }
    
    /**
     * Get security badge (verified/scanning/pending)
     */
    public static BadgeInfo getSecurityBadge(WorldInfo world) {
        if (world == null) {
            return null;
        }
        
        // Clean/verified
        if ("clean".equals(world.getScanStatus())) {
            return new BadgeInfo(
                BadgeType.VERIFIED,
                "✓ Verified",
                "This world has passed security scanning",
                ScanStatusColors.GREEN,  // Green text
                0x80006600   // Semi-transparent dark green background
            );
        }
        
        // Scanning
        if (world.isScanning()) {
            return new BadgeInfo(
                BadgeType.SCANNING,
                "⏳ Scanning...",
                "Security scan in progress",
                ScanStatusColors.YELLOW,  // Yellow text
                0x80666600   // Semi-transparent dark yellow background
            );
        }
        
        // Pending
        if (world.isScanPending()) {
            return new BadgeInfo(
                BadgeType.PENDING,
                "⏱ Pending",
                "Waiting for security scan",
                ScanStatusColors.YELLOW,  // Yellow text
                0x80666600   // Semi-transparent dark yellow background
            );
        }
        
        return null;
    }
    
    /**
     * Get featured/popular badge
     */
    public static BadgeInfo[] getFeatureBadges(WorldInfo world) {
        if (world == null) {
            return new BadgeInfo[0];
        }
        
        // Badges are independent and can stack. Their order is featured, popular, new.
        List<BadgeInfo> badges = new ArrayList<>();
        
        // Featured - world is marked as featured
        if (world.isFeatured()) {
            badges.add(new BadgeInfo(
                BadgeType.FEATURED,
                "⭐ Featured",
                "Featured by moderators",
                0xFFFFD700,  // Gold text
                0x80665500   // Dark gold background
            ));
        }
        
        // Popular - high download count (1000+ downloads)
        if (world.getDownloadCount() >= 1000) {
            badges.add(new BadgeInfo(
                BadgeType.POPULAR,
                "🔥 Popular",
                world.getFormattedDownloadCount() + " downloads",
                0xFFFF6600,  // Orange text
                0x80663300   // Dark orange background
            ));
        }
        
        // New - uploaded recently (at most 7 days ago)
        if (isNew(world)) {
            badges.add(new BadgeInfo(
                BadgeType.NEW,
                "🆕 New",
                "Uploaded recently",
                0xFF00FFFF,  // Cyan text
                0x80006666   // Dark teal background
            ));
        }
        
        // An empty array is returned when none apply, never null.
        return badges.toArray(new BadgeInfo[0]);
    }
    
    /**
     * Get all badges for a world
     */
    public static BadgeInfo[] getAllBadges(WorldInfo world) {
        if (world == null) {
            return new BadgeInfo[0];
        }
        
        List<BadgeInfo> allBadges = new ArrayList<>();
        
        // Security badge (highest priority)
        BadgeInfo securityBadge = getSecurityBadge(world);
        // The security badge, when present, always comes first, before any feature badges.
        if (securityBadge != null) {
            allBadges.add(securityBadge);
        }
        
        // Feature badges
        BadgeInfo[] featureBadges = getFeatureBadges(world);
        for (BadgeInfo badge : featureBadges) {
            allBadges.add(badge);
        }
        
        return allBadges.toArray(new BadgeInfo[0]);
    }
    
    /**
     * Check if world is new (uploaded at most 7 days ago)
     */
    private static boolean isNew(WorldInfo world) {
        if (world.getCreatedAt() == null) {
            return false;
        }
        
        try {
            // Instant.parse accepts only an ISO-8601 instant in UTC with a trailing Z. Any other
            // form throws and is treated as not new.
            Instant created = Instant.parse(world.getCreatedAt());
            long ageMs = System.currentTimeMillis() - created.toEpochMilli();
            // Integer division truncates, so an age of 7 days 23 hours gives 7 and still counts as
            // new. A creation time in the future gives a negative age and also counts as new. The
            // divisor, 86,400,000 ms, fits in an int.
            long ageDays = ageMs / (24 * 60 * 60 * 1000);
            return ageDays <= 7;
        } catch (Exception e) {
            return false;
        }
    }
}
