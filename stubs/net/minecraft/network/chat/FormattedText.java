// Stand-in for Minecraft 1.20.1's FormattedText: text that can be laid out.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
