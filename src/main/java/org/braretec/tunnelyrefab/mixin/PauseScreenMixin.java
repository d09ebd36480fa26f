package org.braretec.tunnelyrefab.mixin;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;

/**
 * Mixin to add Tunnely button to the pause screen
 */
@Mixin(PauseScreen.class)
public class PauseScreenMixin extends Screen {

    /**
     * Exists only to satisfy the Screen superclass; mixin classes are never instantiated
     * themselves.
     */
    protected PauseScreenMixin(Component title) {
        super(title);
    }

    /**
     * Add Tunnely button to the pause menu
     */
    @Inject(method = "createPauseMenu", at = @At("RETURN"))
    private void addTunnelyButton(CallbackInfo ci) {
        // Button height 20 plus 4 spacing gives 24 per row
        int buttonWidth = 204;
        int buttonHeight = 20;
        int buttonSpacing = 24;

        // Center the button horizontally
        int buttonX = this.f_96543_ / 2 - buttonWidth / 2;

        // Position button at y_start + (button_spacing * 4) + row_spacing
        // where y_start = (height / 4) + 48
        int baseY = this.f_96544_ / 4 + 48;
        // Example with width 320 and height 240: buttonX = 160 - 102 = 58, baseY = 60 + 48 = 108,
        // buttonY = 108 + 96 + 4 = 208.
        int buttonY = baseY + (buttonSpacing * 4) + 4;

        this.m_142416_(Button.m_253074_(
                Component.m_237113_("\ud83c\udf10 Tunnely"),
                button -> {
                    // Skip the screen switch when this field is null. The pause screen is passed
                    // to the new screen's constructor.
                    if (this.f_96541_ != null) {
                        System.out.println("[Tunnely] Opening Tunnely UI from pause screen");
                        this.f_96541_.m_91152_(new TunnelyMainScreen(this));
                    }
                }
        ).m_252987_(buttonX, buttonY, buttonWidth, buttonHeight).m_253136_());

        System.out.println("[Tunnely] Added Tunnely button to pause screen at (" + buttonX + ", " + buttonY + ")");
    }
}
