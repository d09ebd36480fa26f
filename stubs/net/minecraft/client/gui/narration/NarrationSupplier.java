// Stand-in for Minecraft 1.20.1's NarrationSupplier: a marker.
package net.minecraft.client.gui.narration;

public interface NarrationSupplier {
}
