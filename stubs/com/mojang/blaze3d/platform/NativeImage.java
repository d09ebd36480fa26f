// Stand-in for Blaze3D's NativeImage: pixels held in memory (ABGR ints).
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    /** setPixelRGBA: the value is ABGR */
    public void m_84988_(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }
}
