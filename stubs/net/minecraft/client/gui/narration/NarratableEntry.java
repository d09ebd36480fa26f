// Stand-in for Minecraft 1.20.1's NarratableEntry: a marker for narrated widgets.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
