/*
 * Shows a titled warning with a wrapped message and two buttons. OK runs the optional onContinue
 * callback and then switches to parent; Back switches to backScreen. The short constructor uses
 * parent for both targets, 0xFFAA00 for the icon and no callback, so there both buttons lead to
 * the same screen. m_7856_ rebuilds the label and buttons from the current f_96543_ and f_96544_,
 * and m_88315_ draws the text before the widgets.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Warning popup screen with an OK and a Back button
 */
public class WarningPopupScreen extends Screen {

    private final Screen parent;
    private final Screen backScreen;
    private final String title;
    private final String message;
    private final Runnable onContinue;
    private MultiLineLabel messageLabel;
    private Button continueButton;
    private Button backButton;
    private final int warningColor;

    public WarningPopupScreen(Screen parent, String title, String message) {
        this(parent, parent, title, message, 0xFFAA00, null);
    }

    public WarningPopupScreen(Screen parent, Screen backScreen, String title, String message, int warningColor, Runnable onContinue) {
        super(Component.m_237113_(title));
        this.parent = parent;
        this.backScreen = backScreen;
        this.title = title;
        this.message = message;
        this.warningColor = warningColor;
        this.onContinue = onContinue;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Message label (centered)
        this.messageLabel = MultiLineLabel.m_94341_(this.f_96547_, Component.m_237113_(message), this.f_96543_ - 80);

        // Continue button
        this.continueButton = Button.m_253074_(Component.m_237113_("OK"), button -> {
            // The callback runs before the switch to parent; when it is null, OK only switches.
            if (onContinue != null) {
                onContinue.run();
            }
            this.f_96541_.m_91152_(parent);
        })
                .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 50, 95, 20)
                .m_253136_();
        this.m_142416_(continueButton);

        // Back button
        this.backButton = Button.m_253074_(Component.m_237113_("Back"), button -> {
            this.f_96541_.m_91152_(backScreen);
        })
                .m_252987_(this.f_96543_ / 2 + 5, this.f_96544_ - 50, 95, 20)
                .m_253136_();
        this.m_142416_(backButton);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Render background first
        this.m_280273_(graphics);

        // Draw warning icon or label
        graphics.m_280137_(this.f_96547_, "§e§l⚠", this.f_96543_ / 2, 60, warningColor);

        // Draw title
        graphics.m_280137_(this.f_96547_, "§l" + title, this.f_96543_ / 2, 80, 0xFFFFFF);

        // Draw message (using MultiLineLabel)
        int messageY = 105;
        messageLabel.m_6276_(graphics, this.f_96543_ / 2, messageY);

        // Render buttons and widgets
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Closing goes to parent, not backScreen, and runs no callback.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
