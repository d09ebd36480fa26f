/*
 * Gson-filled view of one comment row, whose getters replace null fields with display defaults.
 */
package org.braretec.tunnelyrefab.worlds;

import com.google.gson.annotations.SerializedName;

/**
 * A comment on a community world (a world_comments row).
 */
public class WorldComment {
    @SerializedName("username")
    private String username;

    @SerializedName("comment")
    private String comment;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("is_edited")
    private boolean isEdited;

    public String getUsername() {
        // A missing username shows as Unknown, and a missing comment as an empty string.
        return username != null ? username : "Unknown";
    }

    public String getComment() {
        return comment != null ? comment : "";
    }

    public boolean isEdited() {
        return isEdited;
    }

    public String getFormattedTime() {
        // Borrows WorldInfo's created-at formatting through a throwaway WorldInfo that holds just
        // this timestamp.
        WorldInfo when = new WorldInfo();
        when.setCreatedAt(createdAt);
        return when.getFormattedCreatedAt();
    }
}
