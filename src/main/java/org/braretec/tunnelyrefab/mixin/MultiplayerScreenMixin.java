/*
 * Injects at the return of JoinMultiplayerScreen's init, so its code runs after the screen's own
 * setup. It adds a single 98 by 20 Tunnely button in the top-left corner at (5, 5). Clicking it
 * opens a TunnelyMultiplayerScreen built with the current screen as its argument.
 */
package org.braretec.tunnelyrefab.mixin;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMultiplayerScreen;

/**
 * Mixin to add Tunnely button to the Play Multiplayer screen
 */
@Mixin(JoinMultiplayerScreen.class)
public class MultiplayerScreenMixin extends Screen {

    protected MultiplayerScreenMixin(Component title) {
        super(title);
    }

    /**
     * Add Tunnely button to the screen
     */
    @Inject(method = "init", at = @At("RETURN"))
    private void addTunnelyButton(CallbackInfo ci) {
        // The size and position are fixed and do not depend on the width f_96543_ or the height
        // f_96544_, which appear only in the log message.
        int buttonWidth = 98;
        int buttonHeight = 20;
        int padding = 5;

        // Position in top-left corner
        int buttonX = padding;
        int buttonY = padding;

        // The button is built from its label and click handler, given the four layout values
        // through m_252987_, and finished by m_253136_ before being passed to m_142416_.
        this.m_142416_(Button.m_253074_(
                Component.m_237113_("\ud83c\udf10 Tunnely"),
                button -> {
                    // If f_96541_ is null, the click does nothing and logs nothing.
                    if (this.f_96541_ != null) {
                        System.out.println("[Tunnely] Opening Tunnely Multiplayer UI from multiplayer screen");
                        this.f_96541_.m_91152_(new TunnelyMultiplayerScreen(this));
                    }
                }
        ).m_252987_(buttonX, buttonY, buttonWidth, buttonHeight).m_253136_());

        System.out.println("[Tunnely] Added Tunnely button to multiplayer screen at (" + buttonX + ", " + buttonY + ") for screen size " + this.f_96543_ + "x" + this.f_96544_);
    }
}
