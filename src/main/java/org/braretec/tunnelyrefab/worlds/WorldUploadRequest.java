/*
 * Holds one world's upload or edit settings as plain mutable fields, with one getter and one
 * setter for each. Nothing is checked or defaulted here. The strings, tags and callback start as
 * null and both flags start as false until a caller sets them, and each getter returns exactly
 * what was last set.
 */
package org.braretec.tunnelyrefab.worlds;

import java.util.List;

/**
 * What the upload and edit screens hand to WorldManager.
 */
public class WorldUploadRequest {
    private String worldName;
    private String worldFolderName;
    private String description;
    private String minecraftVersion;
    private String worldType;
    private List<String> tags;
    private boolean isPublic;
    /**
     * Only stored and returned here; no code in this class reads this flag or acts on it.
     */
    private boolean pruneUninhabitedChunks;
    private CompressionProgressCallback progressCallback;

    public String getWorldName() { return worldName; }
    public void setWorldName(String worldName) { this.worldName = worldName; }

    public String getWorldFolderName() { return worldFolderName; }
    public void setWorldFolderName(String worldFolderName) { this.worldFolderName = worldFolderName; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getMinecraftVersion() { return minecraftVersion; }
    public void setMinecraftVersion(String minecraftVersion) { this.minecraftVersion = minecraftVersion; }

    public String getWorldType() { return worldType; }
    public void setWorldType(String worldType) { this.worldType = worldType; }

    public List<String> getTags() { return tags; }
    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getTags.
     */
    public void setTags(List<String> tags) { this.tags = tags; }

    public boolean isPublic() { return isPublic; }
    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }

    public boolean isPruneUninhabitedChunks() { return pruneUninhabitedChunks; }
    public void setPruneUninhabitedChunks(boolean prune) { this.pruneUninhabitedChunks = prune; }

    public CompressionProgressCallback getProgressCallback() { return progressCallback; }
    public void setProgressCallback(CompressionProgressCallback callback) { this.progressCallback = callback; }
}
