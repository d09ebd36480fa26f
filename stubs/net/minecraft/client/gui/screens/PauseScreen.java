// Stand-in for Minecraft 1.20.1's PauseScreen: Back to Game, Save and Quit to Title (Disconnect on a server).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237113_("Game Menu"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void m_7856_() {
        if (showPauseMenu) m_96338_();
    }

    /** createPauseMenu */
    private void m_96338_() {
        // Only two buttons exist here, whereas Minecraft's pause menu also offers Options,
        // Advancements, Statistics and more.
        int x = f_96543_ / 2 - 102;
        int y = f_96544_ / 4 + 48;
        m_142416_(Button.m_253074_(Component.m_237113_("Back to Game"), b -> f_96541_.m_91152_(null)).m_252987_(x, y, 204, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(f_96541_.m_91091_() ? "Save and Quit to Title" : "Disconnect"), b -> {
            f_96541_.f_91073_.m_7462_();
            f_96541_.m_91320_(new TitleScreen());
        }).m_252987_(x, y + 24 * 5 + 8, 204, 20).m_253136_());
    }
}
