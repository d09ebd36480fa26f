/*
 * Decides whether a world may be downloaded from its quarantine flag and scan state, and derives
 * the matching dialog text, button label, enabled flag and button colour. The static methods walk
 * much the same ladder in the same order: null world, quarantined, scanning, scan pending, scan
 * status "clean", scan status "failed", then a fallback. The first matching condition wins.
 * DownloadCheckResult bundles the chosen CheckResult with its title and message, and carries the
 * world's ScanResultDetails only in the quarantined case. No state is kept between calls.
 */
package org.braretec.tunnelyrefab.worlds.ui;

import org.braretec.tunnelyrefab.worlds.ScanResultDetails;
import org.braretec.tunnelyrefab.worlds.WorldInfo;

/**
 * Download protection logic
 * Blocks downloads of quarantined worlds
 * Shows warnings for unscanned worlds
 */
public class DownloadProtection {

    public enum CheckResult {
        SAFE,           // Can download
        BLOCKED,        // Cannot download
        WARNING         // Can download with warning
    }

    /**
     * Result of download safety check
     */
    public static class DownloadCheckResult {
        private final CheckResult result;
        private final String title;
        private final String message;
        /**
         * Set only for the quarantined outcome. Every other result from checkDownloadSafety passes
         * null, so callers must null-check before reading scan details.
         */
        private final ScanResultDetails scanDetails;

        public DownloadCheckResult(CheckResult result, String title, String message, ScanResultDetails scanDetails) {
            this.result = result;
            this.title = title;
            this.message = message;
            this.scanDetails = scanDetails;
        }

        public CheckResult getResult() {
            return result;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public ScanResultDetails getScanDetails() {
            return scanDetails;
        }

        /**
         * The three tests compare result with one constant each, so for a non-null result exactly
         * one of isBlocked, isWarning and isSafe is true.
         */
        public boolean isBlocked() {
            return result == CheckResult.BLOCKED;
        }

        public boolean isWarning() {
            return result == CheckResult.WARNING;
        }

        public boolean isSafe() {
            return result == CheckResult.SAFE;
        }
    }

    /**
     * Check if a world can be downloaded
     * 
     * @param world The world to check
     * @return DownloadCheckResult with appropriate message
     */
    public static DownloadCheckResult checkDownloadSafety(WorldInfo world) {
        // A null world counts as not found and is blocked rather than throwing, with no details
        // attached.
        if (world == null) {
            return new DownloadCheckResult(
                CheckResult.BLOCKED,
                "\u26a0\ufe0f World Not Found",
                "The requested world could not be found.",
                null
            );
        }

        // Check quarantine status
        if (world.isQuarantined()) {
            // Checked before any scan-state test, so a world flagged as quarantined is blocked
            // even if it also reports scanning or pending.
            ScanResultDetails details = world.getScanResultDetails();
            // Falls back to a generic reason when the world carries no details object, so the
            // message still has a reason line.
            String reason = details != null ? details.getSummary() : "Failed security scan";
            
            return new DownloadCheckResult(
                CheckResult.BLOCKED,
                "\u26a0\ufe0f This World is Quarantined",
                "This world failed security scanning and cannot be downloaded.\n\n" +
                "Reason: " + reason + "\n\n" +
                "Contact the world author or support if you believe this is an error.",
                details
            );
        }

        // Check scan status
        if (world.isScanning()) {
            // An in-progress scan gives WARNING, not BLOCKED, so isDownloadButtonEnabled keeps the
            // button active while the message asks the user to retry.
            return new DownloadCheckResult(
                CheckResult.WARNING,
                "\u23f3 Scan in Progress",
                "This world is currently being scanned for security threats.\n\n" +
                "Please try again in a few moments.",
                null
            );
        }

        // Reached only when the world is not scanning, so a world reporting both flags gets the
        // scan-in-progress message instead.
        if (world.isScanPending()) {
            return new DownloadCheckResult(
                CheckResult.WARNING,
                "\u23f1\ufe0f Not Yet Scanned",
                "This world hasn't been scanned for security threats yet.\n" +
                "It may contain unsafe content.\n\n" +
                "Do you want to download it anyway?",
                null
            );
        }

        // The literal sits on the left of equals, so a null scan status falls through to the
        // default result instead of throwing.
        if ("clean".equals(world.getScanStatus())) {
            return new DownloadCheckResult(
                CheckResult.SAFE,
                "\u2713 Safe to Download",
                "This world has passed security scanning.",
                null
            );
        }

        // A failed scan stays downloadable as a WARNING: the text states the world could not be
        // verified, not that it is unsafe.
        if ("failed".equals(world.getScanStatus())) {
            return new DownloadCheckResult(
                CheckResult.WARNING,
                "\u274c Scan Failed",
                "Security scanning failed for this world.\n" +
                "This doesn't mean it's unsafe, but it couldn't be verified.\n\n" +
                "Download at your own risk?",
                null
            );
        }

        // Default: allow download
        return new DownloadCheckResult(
            CheckResult.SAFE,
            "Download",
            "Ready to download.",
            null
        );
    }

    /**
     * Get download button label based on world status
     * 
     * @param world The world
     * @return Label text for download button
     */
    public static String getDownloadButtonLabel(WorldInfo world) {
        // Same order of checks as checkDownloadSafety, but only a label comes back; a null world
        // gets the same plain label as the fallback case.
        if (world == null) return "Download";

        if (world.isQuarantined()) {
            return "\u26a0 Blocked";
        }
        if (world.isScanning()) {
            return "\u23f3 Scanning...";
        }
        if (world.isScanPending()) {
            return "\u23f1 Pending...";
        }
        if ("clean".equals(world.getScanStatus())) {
            return "\u2713 Download";
        }
        if ("failed".equals(world.getScanStatus())) {
            return "\u274c Download";
        }

        // Reached for any scan status other than "clean" or "failed", including null, once the
        // flag checks above have all been false.
        return "Download";
    }

    /**
     * Check if download button should be enabled
     * 
     * @param world The world
     * @return true if download is allowed
     */
    public static boolean isDownloadButtonEnabled(WorldInfo world) {
        // Only null and quarantined worlds disable the button. Every WARNING outcome from
        // checkDownloadSafety, including scanning, pending and failed, leaves it enabled.
        if (world == null) return false;
        
        // Always disable for quarantined worlds
        if (world.isQuarantined()) {
            return false;
        }

        // Warnings still allow download (with confirmation dialog)
        return true;
    }

    /**
     * Get button color based on world status
     * Green = safe, Yellow = warning, Red = blocked, Gray = unknown
     */
    public static int getDownloadButtonColor(WorldInfo world) {
        if (world == null) return ScanStatusColors.GRAY;

        if (world.isQuarantined()) {
            return ScanStatusColors.RED;
        }
        // Scanning and pending share one colour here, matching their shared WARNING result in
        // checkDownloadSafety.
        if (world.isScanning() || world.isScanPending()) {
            return ScanStatusColors.YELLOW;
        }
        if ("clean".equals(world.getScanStatus())) {
            return ScanStatusColors.GREEN;
        }
        if ("failed".equals(world.getScanStatus())) {
            return ScanStatusColors.ORANGE;
        }

        // Any other scan status, including null, gets WHITE.
        return ScanStatusColors.WHITE;
    }
}
