/*
 * Holds a security scan result that Gson fills from JSON through the @SerializedName keys, and
 * turns it into display text. The getters swap missing values for defaults: a null list becomes a
 * new empty list, a null threat level becomes "none", and a detection detail falls back to
 * "unknown", "No description" and "medium". getSummary and getDetailedReport build their text from
 * these getters and the hasWarnings and hasBlockedFiles checks, so absent fields show as defaults.
 */
package org.braretec.tunnelyrefab.worlds;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents detailed scan results with security scan information
 * Deserialized from JSON
 */
public class ScanResultDetails {
    @SerializedName("safe")
    private boolean safe;

    /**
     * An explicit JSON null can overwrite this initial empty list, which is why the getters and
     * has-methods still test for null.
     */
    @SerializedName("blockedFiles")
    private List<String> blockedFiles = new ArrayList<>();

    @SerializedName("warnings")
    private List<String> warnings = new ArrayList<>();

    @SerializedName("scannedFileCount")
    private int scannedFileCount;

    @SerializedName("scanDate")
    private String scanDate;

    /**
     * Compared case-sensitively in getFormattedThreatLevel, unlike a detail's severity.
     */
    @SerializedName("threatLevel")
    private String threatLevel; // none, low, medium, high, critical

    @SerializedName("detectionDetails")
    private List<DetectionDetail> detectionDetails = new ArrayList<>();

    /**
     * Individual detection detail from security scan
     */
    public static class DetectionDetail {
        @SerializedName("type")
        private String type;

        @SerializedName("description")
        private String description; // Human-readable description

        @SerializedName("severity")
        private String severity; // low, medium, high, critical

        public String getType() {
            return type != null ? type : "unknown";
        }

        public String getDescription() {
            return description != null ? description : "No description";
        }

        public String getSeverity() {
            // A detail with no severity is treated as medium, so it prints [MEDIUM] in the
            // detailed report.
            return severity != null ? severity : "medium";
        }

        public String getFormattedSeverity() {
            // Lowercased first, so "HIGH" and "high" give the same label; any other value, such as
            // "info", falls to the INFO label.
            switch (getSeverity().toLowerCase()) {
                case "critical":
                    return "\ud83d\udd34 CRITICAL";
                case "high":
                    return "\ud83d\udfe0 HIGH";
                case "medium":
                    return "\ud83d\udfe1 MEDIUM";
                case "low":
                    return "\ud83d\udfe2 LOW";
                default:
                    return "\u2139\ufe0f INFO";
            }
        }
    }

    // Getters
    public boolean isSafe() {
        // A primitive left out of the JSON stays false, so a result without "safe" reads as
        // quarantined.
        return safe;
    }

    public List<String> getBlockedFiles() {
        return blockedFiles != null ? blockedFiles : new ArrayList<>();
    }

    public List<String> getWarnings() {
        return warnings != null ? warnings : new ArrayList<>();
    }

    public int getScannedFileCount() {
        return scannedFileCount;
    }

    /**
     * Unlike the other getters, this can return null when the JSON has no scan date.
     */
    public String getScanDate() {
        return scanDate;
    }

    public String getThreatLevel() {
        return threatLevel != null ? threatLevel : "none";
    }

    public List<DetectionDetail> getDetectionDetails() {
        return detectionDetails != null ? detectionDetails : new ArrayList<>();
    }

    /**
     * Get formatted threat level with emoji
     */
    public String getFormattedThreatLevel() {
        // Not lowercased, so "HIGH" misses every case and falls to the default, showing the NONE
        // label.
        switch (getThreatLevel()) {
            case "critical":
                return "\ud83d\udd34 CRITICAL";
            case "high":
                return "\ud83d\udfe0 HIGH";
            case "medium":
                return "\ud83d\udfe1 MEDIUM";
            case "low":
                return "\ud83d\udfe2 LOW";
            case "none":
            default:
                return "\u2705 NONE";
        }
    }

    /**
     * Check if scan has warnings
     */
    public boolean hasWarnings() {
        return warnings != null && !warnings.isEmpty();
    }

    /**
     * Check if scan has blocked files
     */
    public boolean hasBlockedFiles() {
        return blockedFiles != null && !blockedFiles.isEmpty();
    }

    /**
     * Get summary line for scan results
     */
    public String getSummary() {
        // The count depends on the branch: a safe result with 2 warnings gives "Clean with 2
        // warning(s)", while an unsafe one with 3 blocked files gives "Quarantined - 3 threat(s)
        // detected", even when detectionDetails is empty.
        if (safe) {
            if (hasWarnings()) {
                return String.format("Clean with %d warning(s)", warnings.size());
            }
            return "Clean - No threats detected";
        } else {
            return String.format("Quarantined - %d threat(s) detected", getBlockedFiles().size());
        }
    }

    /**
     * Get full report text
     */
    public String getDetailedReport() {
        StringBuilder report = new StringBuilder();

        report.append("=== Scan Report ===\n");
        report.append("Status: ").append(safe ? "SAFE" : "QUARANTINED").append("\n");
        report.append("Threat Level: ").append(getFormattedThreatLevel()).append("\n");
        // The blank line ends the header; the blocked and warning sections each end with one too,
        // but the detection section, which always comes last, does not.
        report.append("Files Scanned: ").append(scannedFileCount).append("\n\n");

        if (hasBlockedFiles()) {
            report.append("\ud83d\udeab Blocked Threats:\n");
            for (String blocked : blockedFiles) {
                report.append("  \u2022 ").append(blocked).append("\n");
            }
            report.append("\n");
        }

        if (hasWarnings()) {
            report.append("\u26a0\ufe0f Warnings:\n");
            for (String warning : warnings) {
                report.append("  \u2022 ").append(warning).append("\n");
            }
            report.append("\n");
        }

        if (!getDetectionDetails().isEmpty()) {
            report.append("\ud83d\udd0d Detection Details:\n");
            for (DetectionDetail detail : getDetectionDetails()) {
                // Severity comes from the getter and is uppercased, so "low" prints as [LOW].
                report.append("  \u2022 [").append(detail.getSeverity().toUpperCase()).append("] ");
                report.append(detail.getDescription()).append("\n");
            }
        }

        return report.toString();
    }
}
