package org.braretec.tunnelyrefab.mixin;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;

/**
 * Adds a bottom-right button to the title screen that opens the main Tunnely screen.
 */
@Mixin(TitleScreen.class)
public class TitleScreenMixin extends Screen {

    protected TitleScreenMixin(Component title) {
        super(title);
    }

    /**
     * Injecting at RETURN adds the button after the screen's own widgets are set up.
     */
    @Inject(method = "init", at = @At("RETURN"))
    private void addTunnelyButton(CallbackInfo ci) {
        // Calculate button position to avoid overlaps with screen edges
        int buttonWidth = 98;
        int buttonHeight = 20;
        int minPadding = 5;

        // Calculate bottom padding based on screen height
        int bottomPadding = calculateBottomPadding();

        // Calculate right padding based on screen width
        int rightPadding = calculateRightPadding();

        // Position button at bottom-right with safe padding
        int buttonX = Math.max(minPadding, this.f_96543_ - buttonWidth - rightPadding);
        // Example on an 854x480 screen: right padding 5 and bottom padding 20 give buttonX = 854 -
        // 98 - 5 = 751 and buttonY = 480 - 20 - 20 = 440.
        int buttonY = Math.max(minPadding, this.f_96544_ - buttonHeight - bottomPadding);

        // Ensure button stays within screen bounds
        if (buttonX + buttonWidth > this.f_96543_) {
            buttonX = this.f_96543_ - buttonWidth - minPadding;
        }
        if (buttonY + buttonHeight > this.f_96544_) {
            buttonY = this.f_96544_ - buttonHeight - minPadding;
        }

        // Final safety checks
        if (buttonX < minPadding) buttonX = minPadding;
        if (buttonY < minPadding) buttonY = minPadding;

        this.m_142416_(Button.m_253074_(
                Component.m_237113_("\ud83c\udf10 Tunnely"),
                button -> {
                    if (this.f_96541_ != null) {
                        System.out.println("[Tunnely] Opening Tunnely UI from title screen");
                        this.f_96541_.m_91152_(new TunnelyMainScreen(this));
                    }
                }
        ).m_252987_(buttonX, buttonY, buttonWidth, buttonHeight).m_253136_());

        System.out.println("[Tunnely] Added Tunnely button at (" + buttonX + ", " + buttonY + ") for screen size " + this.f_96543_ + "x" + this.f_96544_);
    }

    /**
     * Calculate bottom padding based on screen height
     */
    private int calculateBottomPadding() {
        // Base padding
        int basePadding = 5;

        // For larger screens, give more padding
        int copyrightSpace = 24; // Buffer for copyright text

        // Heights over 1080 give 34, heights 721 to 1080 give 29, and heights up to 720 give 20.
        if (this.f_96544_ > 1080) {
            // Large screens need more padding
            return basePadding + copyrightSpace + 5;
        } else if (this.f_96544_ > 720) {
            // Medium screens
            return basePadding + copyrightSpace;
        } else {
            // Small screens get minimal padding
            return basePadding + 15;
        }
    }

    /**
     * Calculate right padding based on screen width
     */
    private int calculateRightPadding() {
        // Base padding
        int basePadding = 5;

        // Widths over 1920 give 10. All other widths give 5, so the middle and last branches
        // return the same value.
        if (this.f_96543_ > 1920) {
            // Ultra-wide screens need more padding
            return basePadding + 5;
        } else if (this.f_96543_ > 1280) {
            // Standard wide screens
            return basePadding;
        } else {
            // Smaller screens get minimal padding
            return basePadding;
        }
    }
}
