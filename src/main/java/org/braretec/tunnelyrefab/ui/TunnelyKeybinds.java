package org.braretec.tunnelyrefab.ui;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/**
 * Tunnely keybinds for the client.
 */
public class TunnelyKeybinds {

    /**
     * Translation key for the group this mapping is listed under in the controls screen.
     */
    public static final String CATEGORY = "key.categories.tunnely";

    // Default key: U (GLFW key code 85)
    public static final KeyMapping OPEN_MENU = new KeyMapping(
            "key.tunnely.open_menu",
            InputConstants.Type.KEYSYM,
            85,
            CATEGORY
    );

    // No-op.
    public static void register() {}
}
