/*
 * Injects at the return of SelectWorldScreen's init and adds a fixed 150 by 20 button at (4, 4),
 * labelled for downloading community worlds. Clicking it opens a WorldBrowserScreen constructed
 * with the current screen, but only when f_96541_ is non-null.
 */
package org.braretec.tunnelyrefab.mixin;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyrefab.ui.screens.WorldBrowserScreen;

/**
 * Mixin to add Download Worlds button to the world selection screen
 */
@Mixin(SelectWorldScreen.class)
public class SelectWorldScreenMixin extends Screen {

    protected SelectWorldScreenMixin(Component title) {
        super(title);
    }

    /**
     * Add Download Worlds button to the screen
     */
    @Inject(method = "init", at = @At("RETURN"))
    private void addDownloadWorldsButton(CallbackInfo ci) {
        // These values ignore the screen size, and the 4-unit offset sits one unit closer to the
        // corner than the 5 used on the multiplayer screen.
        int buttonWidth = 150;
        int buttonHeight = 20;

        // Position in top-left corner
        int buttonX = 4;
        int buttonY = 4;

        this.m_142416_(Button.m_253074_(
                Component.m_237113_("\ud83c\udf0d Download Community Worlds"),
                button -> {
                    // If f_96541_ is null, the click is ignored and no message is printed.
                    if (this.f_96541_ != null) {
                        System.out.println("[Tunnely] Opening World Browser from world selection screen");
                        this.f_96541_.m_91152_(new WorldBrowserScreen(this));
                    }
                }
        ).m_252987_(buttonX, buttonY, buttonWidth, buttonHeight).m_253136_());

        // This message is printed each time the injected init return runs, not on each click.
        System.out.println("[Tunnely] Added Download Worlds button to world selection screen");
    }
}
