// Stand-in for Minecraft 1.20.1's JoinMultiplayerScreen: only Back.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Only Back, to the previous screen; Minecraft's screen also lists, adds and joins servers.
 */
public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.m_237113_("Play Multiplayer"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 75, f_96544_ - 28, 150, 20).m_253136_());
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
