/*
 * Holds one world listing as exchanged in JSON through Gson, with each field bound to a snake_case
 * key. The getters fill in defaults where a value may be absent, such as "Unknown", "survival" or
 * "pending", and format counts, ratings, sizes and creation dates for display. The loosely typed
 * scan_result value is turned into ScanResultDetails on demand through a Gson round trip. The
 * threat, scan-status and download checks build on that conversion and on the raw scan status
 * string.
 */
package org.braretec.tunnelyrefab.worlds;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class WorldInfo {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("author_id")
    private String authorId;

    @SerializedName("author_username")
    private String authorUsername;

    @SerializedName("file_url")
    private String fileUrl;

    /**
     * A primitive, so a missing key leaves 0; uncompressedSize below is a boxed Long, so a missing
     * value stays null and can be told apart.
     */
    @SerializedName("file_size")
    private long fileSize;

    @SerializedName("uncompressed_size")
    private Long uncompressedSize;

    @SerializedName("minecraft_version")
    private String minecraftVersion;

    @SerializedName("world_type")
    private String worldType;

    @SerializedName("tags")
    private List<String> tags;

    @SerializedName("download_count")
    private int downloadCount;

    @SerializedName("rating_avg")
    private double ratingAvg;

    @SerializedName("rating_count")
    private int ratingCount;

    @SerializedName("is_public")
    private boolean isPublic;

    @SerializedName("is_verified")
    private boolean isVerified;

    @SerializedName("is_featured")
    private boolean isFeatured;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("screenshot_url")
    private String screenshotUrl;

    @SerializedName("scan_status")
    private String scanStatus;

    @SerializedName("is_quarantined")
    private boolean isQuarantined;

    @SerializedName("scan_started_at")
    private String scanStartedAt;

    @SerializedName("scan_completed_at")
    private String scanCompletedAt;

    /**
     * Holds whatever Gson builds for the untyped JSON value, typically maps and lists.
     * getScanResultDetails converts it to a typed object.
     */
    @SerializedName("scan_result")
    private Object scanResult;

    /**
     * Starts tags as an empty list, so a payload without a tags key still yields a list.
     */
    public WorldInfo() {
        this.tags = new ArrayList<>();
    }

    /**
     * Chains to the no-arg constructor so tags is initialised here too.
     */
    public WorldInfo(String id, String name, String description, String authorUsername) {
        this();
        this.id = id;
        this.name = name;
        this.description = description;
        this.authorUsername = authorUsername;
    }

    // Getters and Setters

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        // Null becomes "" instead of null. The CRLF alternative is tried first, so "a\r\nb" yields
        // "a b" with one space, not two.
        if (description == null) return "";
        // Replace newlines with spaces to keep the description on one line
        return description.replaceAll("\\r\\n|\\r|\\n", " ").trim();
    }

    /**
     * Get the raw description without processing
     */
    public String getRawDescription() {
        // Keeps the line breaks that getDescription removes, only mapping null to "".
        return description != null ? description : "";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getAuthorUsername() {
        // Display fallback only; setAuthorUsername(null) still stores null.
        return authorUsername != null ? authorUsername : "Unknown";
    }

    public void setAuthorUsername(String authorUsername) {
        this.authorUsername = authorUsername;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFormattedFileSize() {
        // Formats the stored file size, not uncompressedSize.
        return WorldScannerUtil.formatSize(fileSize);
    }

    public Long getUncompressedSize() {
        return uncompressedSize;
    }

    public void setUncompressedSize(Long uncompressedSize) {
        this.uncompressedSize = uncompressedSize;
    }

    public String getMinecraftVersion() {
        return minecraftVersion != null ? minecraftVersion : "Unknown";
    }

    public void setMinecraftVersion(String minecraftVersion) {
        this.minecraftVersion = minecraftVersion;
    }

    public String getWorldType() {
        return worldType != null ? worldType : "survival";
    }

    public void setWorldType(String worldType) {
        this.worldType = worldType;
    }

    public List<String> getTags() {
        // When tags is null, a new list is returned but not stored, so adding to it changes
        // nothing here; otherwise the stored list itself is returned.
        return tags != null ? tags : new ArrayList<>();
    }

    public void setTags(List<String> tags) {
        // A null argument is replaced with an empty list, so the field is only null if Gson sets
        // it so.
        this.tags = tags != null ? tags : new ArrayList<>();
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    /**
     * Get formatted download count (e.g., "1.2k", "5.6M")
     */
    public String getFormattedDownloadCount() {
        // Examples: 1234 gives "1.2k" and 2500000 gives "2.5M". %.1f uses the default locale, so
        // the decimal mark may differ.
        if (downloadCount >= 1000000) {
            return String.format("%.1fM", downloadCount / 1_000_000.0);
        } else if (downloadCount >= 1000) {
            return String.format("%.1fk", downloadCount / 1_000.0);
        } else {
            return String.valueOf(downloadCount);
        }
    }

    public double getRatingAvg() {
        return ratingAvg;
    }

    public void setRatingAvg(double ratingAvg) {
        this.ratingAvg = ratingAvg;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public void setRatingCount(int ratingCount) {
        this.ratingCount = ratingCount;
    }

    /**
     * Get formatted rating (e.g., "⭐4.5 (123)")
     */
    public String getFormattedRating() {
        if (ratingCount == 0) {
            return "No ratings";
        }
        // Example: an average of 4.46 over 123 ratings gives "⭐4.5 (123)", the first character
        // being the star escape.
        return String.format("\u2b50%.1f (%d)", ratingAvg, ratingCount);
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public void setFeatured(boolean featured) {
        isFeatured = featured;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Get screenshot URL
     */
    public String getScreenshotUrl() {
        return screenshotUrl;
    }

    /**
     * Set screenshot URL
     */
    public void setScreenshotUrl(String screenshotUrl) {
        this.screenshotUrl = screenshotUrl;
    }

    /**
     * Check if world has a screenshot
     */
    public boolean hasScreenshot() {
        // An empty string counts as no screenshot, just like null.
        return screenshotUrl != null && !screenshotUrl.isEmpty();
    }

    /**
     * Get formatted creation date (e.g., "2 days ago", "3 weeks ago")
     */
    public String getFormattedCreatedAt() {
        if (createdAt == null) {
            return "Unknown";
        }

        try {
            // Instant.parse needs an ISO-8601 instant such as "…T10:00:00Z"; any parse error
            // reaches the catch and yields "Unknown".
            Instant instant = Instant.parse(createdAt);
            long now = System.currentTimeMillis();
            long then = instant.toEpochMilli();
            // 1000*60*60*24 is 86,400,000 ms, well within int range. The division truncates, so 47
            // hours is 1 day.
            long days = (now - then) / (1000 * 60 * 60 * 24);

            if (days == 0) {
                return "Today";
            } else if (days == 1) {
                return "Yesterday";
            } else if (days < 7) {
                return days + " days ago";
            } else if (days < 30) {
                // Weeks, months and years all use integer division: 10 days gives "1 weeks ago",
                // 45 days gives "1 months ago" and 400 days gives "1 years ago".
                long weeks = days / 7;
                return weeks + " weeks ago";
            } else if (days < 365) {
                long months = days / 30;
                return months + " months ago";
            } else {
                long years = days / 365;
                return years + " years ago";
            }
        } catch (Exception e) {
            return "Unknown";
        }
    }

    // Scanning system getters/setters

    public String getScanStatus() {
        // Null maps to "pending", which getFormattedScanStatus then shows as pending.
        return scanStatus != null ? scanStatus : "pending";
    }

    public void setScanStatus(String scanStatus) {
        this.scanStatus = scanStatus;
    }

    public boolean isQuarantined() {
        return isQuarantined;
    }

    public void setQuarantined(boolean quarantined) {
        this.isQuarantined = quarantined;
    }

    public String getScanStartedAt() {
        return scanStartedAt;
    }

    public void setScanStartedAt(String scanStartedAt) {
        this.scanStartedAt = scanStartedAt;
    }

    public String getScanCompletedAt() {
        return scanCompletedAt;
    }

    public void setScanCompletedAt(String scanCompletedAt) {
        this.scanCompletedAt = scanCompletedAt;
    }

    public Object getScanResult() {
        return scanResult;
    }

    public void setScanResult(Object scanResult) {
        this.scanResult = scanResult;
    }

    /**
     * Get scan result details as typed object
     */
    public ScanResultDetails getScanResultDetails() {
        // Null when no scan result is stored, and also when conversion fails.
        if (scanResult == null) {
            return null;
        }

        try {
            // Convert the generic object to ScanResultDetails
            Gson gson = new Gson();
            // Serialising the generic value back to JSON and parsing it as ScanResultDetails turns
            // the untyped maps into the typed class. A new Gson instance is built on every call.
            String json = gson.toJson(scanResult);
            return gson.fromJson(json, ScanResultDetails.class);
        } catch (Exception e) {
            System.err.println("[WorldInfo] Failed to parse scan result: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get threat level from scan result
     */
    public String getThreatLevel() {
        ScanResultDetails details = getScanResultDetails();
        // "none" covers both a missing and an unparsable scan result.
        return details != null ? details.getThreatLevel() : "none";
    }

    /**
     * Check if world has any high or critical threats
     */
    public boolean isHighThreat() {
        String level = getThreatLevel();
        // Only the exact lowercase strings "high" and "critical" count.
        return "high".equals(level) || "critical".equals(level);
    }

    /**
     * Get formatted scan status for display
     */
    public String getFormattedScanStatus() {
        String status = getScanStatus();
        // getScanStatus never returns null, so the switch on a string cannot throw here. Unknown
        // values fall through to the pending label.
        switch (status) {
            case "clean":
                return "\u2713 Clean";
            case "infected":
                return "\u26a0 Quarantined";
            case "failed":
                return "\u274c Scan Failed";
            case "scanning":
                return "\u23f3 Scanning...";
            case "pending":
            default:
                return "\u23f1 Pending Scan";
        }
    }

    /**
     * Get formatted scan status with threat level for display
     */
    public String getFormattedScanStatusWithThreat() {
        String baseStatus = getFormattedScanStatus();

        // The threat suffix is added when the status is "infected" or the quarantine flag is set,
        // but only if the scan result converts.
        if ("infected".equals(getScanStatus()) || isQuarantined) {
            ScanResultDetails details = getScanResultDetails();
            if (details != null) {
                return baseStatus + " [" + details.getFormattedThreatLevel() + "]";
            }
        }

        return baseStatus;
    }

    /**
     * Check if world is safe to download
     */
    public boolean isSafeToDownload() {
        // Reads the raw field, so a null status, which displays as pending, is not treated as
        // clean.
        return "clean".equals(scanStatus) && !isQuarantined;
    }

    /**
     * Check if world is currently being scanned
     */
    public boolean isScanning() {
        return "scanning".equals(scanStatus);
    }

    /**
     * Check if scan is pending
     */
    public boolean isScanPending() {
        // Null counts as pending, matching the default used by getScanStatus.
        return "pending".equals(scanStatus) || scanStatus == null;
    }
}
