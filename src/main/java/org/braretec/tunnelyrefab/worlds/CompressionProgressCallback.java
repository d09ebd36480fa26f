package org.braretec.tunnelyrefab.worlds;

/**
 * Callback interface for reporting compression progress
 */
public interface CompressionProgressCallback {
    /**
     * Called to report progress during compression
     * @param percent Progress percentage (0-100)
     * @param message Status message
     */
    void onProgress(int percent, String message);

    /**
     * Called when compression completes
     * @param success Whether compression was successful
     * @param message Final status message
     */
    default void onComplete(boolean success, String message) {
        // Optional callback
    }
}
