package org.braretec.tunnelyrefab.worlds;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Utility class for loading world screenshot images
 */
public class ImageLoader {

    // Cache for loaded images
    private static final Map<String, ResourceLocation> imageCache = new ConcurrentHashMap<>();
    /**
     * Holds each future from start until its result is cached, so a URL starts at most one
     * download while in flight.
     */
    private static final Map<String, CompletableFuture<ResourceLocation>> loadingImages = new ConcurrentHashMap<>();
    private static final ResourceLocation PLACEHOLDER = new ResourceLocation("textures/misc/unknown_pack.png");

    /**
     * Load an image from a URL (async)
     * @param imageUrl URL to the image
     * @return ResourceLocation for the loaded texture
     */
    public static ResourceLocation loadImage(String imageUrl) {
        // Null or empty URLs get the placeholder, and nothing is cached.
        if (imageUrl == null || imageUrl.isEmpty()) {
            return PLACEHOLDER;
        }

        // Check cache first
        if (imageCache.containsKey(imageUrl)) {
            return imageCache.get(imageUrl);
        }

        // Check if already loading
        if (loadingImages.containsKey(imageUrl)) {
            return PLACEHOLDER; // Return placeholder while loading
        }

        // Start loading asynchronously
        CompletableFuture<ResourceLocation> loadingFuture = CompletableFuture.supplyAsync(() -> {
            try {
                return downloadAndRegisterImage(imageUrl);
            } catch (Exception e) {
                System.err.println("[ImageLoader] Failed to load image: " + imageUrl);
                e.printStackTrace();
                return PLACEHOLDER;
            }
        });

        // Must come before thenAccept: if the future is already done, the callback runs at once,
        // and remove(key, future) needs this entry.
        loadingImages.put(imageUrl, loadingFuture);

        // Store result in cache, unless it was removed from the cache while loading
        loadingFuture.thenAccept(resourceLocation -> {
            // The two-argument remove succeeds only if this same future is still registered; after
            // removeFromCache or clearCache the result is dropped.
            if (loadingImages.remove(imageUrl, loadingFuture)) {
                imageCache.put(imageUrl, resourceLocation);
            }
        });

        return PLACEHOLDER; // Return placeholder immediately
    }

    /**
     * Check if an image is loaded
     */
    public static boolean isImageLoaded(String imageUrl) {
        return imageCache.containsKey(imageUrl);
    }

    /**
     * Get image if loaded, otherwise placeholder
     */
    public static ResourceLocation getImage(String imageUrl) {
        // Never starts a load; use loadImage for that.
        return imageCache.getOrDefault(imageUrl, PLACEHOLDER);
    }

    /**
     * Download image and register as Minecraft texture
     */
    private static ResourceLocation downloadAndRegisterImage(String imageUrl) throws Exception {
        // A malformed URL throws here and is turned into the placeholder by the caller's catch.
        URL url = new URL(imageUrl);

        // Download image (stream closed by try-with-resources)
        try (InputStream inputStream = url.openStream()) {
            BufferedImage bufferedImage = ImageIO.read(inputStream);
            // ImageIO.read returns null when no reader accepts the data; the placeholder then gets
            // cached.
            if (bufferedImage == null) {
                System.err.println("[ImageLoader] Failed to read image from: " + imageUrl);
                return PLACEHOLDER;
            }

            // Convert to NativeImage
            NativeImage nativeImage = convertToNativeImage(bufferedImage);

            // Create DynamicTexture
            DynamicTexture dynamicTexture = new DynamicTexture(nativeImage);

            // Register texture with Minecraft
            String textureName = "world_screenshot_" + Math.abs(imageUrl.hashCode());
            // URLs with equal hash codes get the same texture name.
            ResourceLocation resourceLocation = new ResourceLocation("tunnelyrefab", textureName);

            // Register on main thread
            Minecraft.m_91087_().execute(() -> {
                Minecraft.m_91087_().m_91097_()
                    .m_118495_(resourceLocation, dynamicTexture);
            });

            // Returned before the main-thread registration has necessarily run.
            return resourceLocation;
        }
    }

    /**
     * Convert BufferedImage to NativeImage for Minecraft
     */
    private static NativeImage convertToNativeImage(BufferedImage bufferedImage) {
        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();

        NativeImage nativeImage = new NativeImage(width, height, false);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // getRGB gives ARGB in the default sRGB model; red and blue swap below, so
                // 0xFF112233 becomes 0xFF332211.
                int rgb = bufferedImage.getRGB(x, y);

                // Extract ARGB
                int alpha = (rgb >> 24) & 0xFF;
                int red = (rgb >> 16) & 0xFF;
                int green = (rgb >> 8) & 0xFF;
                int blue = rgb & 0xFF;

                // NativeImage uses ABGR format (Minecraft's format)
                int minecraftRgb = (alpha << 24) | (blue << 16) | (green << 8) | red;

                nativeImage.m_84988_(x, y, minecraftRgb);
            }
        }

        return nativeImage;
    }

    /**
     * Clear the image cache
     */
    public static void clearCache() {
        // Textures are released before the maps are cleared; loads still in flight are not cached
        // afterwards.
        imageCache.values().forEach(ImageLoader::releaseTexture);
        imageCache.clear();
        loadingImages.clear();
    }

    /**
     * Remove specific image from cache
     */
    public static void removeFromCache(String imageUrl) {
        ResourceLocation removed = imageCache.remove(imageUrl);
        if (removed != null) {
            releaseTexture(removed);
        }
        loadingImages.remove(imageUrl);
    }

    /**
     * Release a registered texture and its image memory (on the main thread, where it was registered)
     */
    private static void releaseTexture(ResourceLocation resourceLocation) {
        // The placeholder is shared by every failed load and belongs to the game, so it is never
        // released.
        if (!PLACEHOLDER.equals(resourceLocation)) {
            Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91097_().m_118513_(resourceLocation));
        }
    }
}
