// Stand-in for Minecraft 1.20.1's TitleScreen: Singleplayer, Multiplayer, Quit Game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

/**
 * Three buttons and MINECRAFT as plain text; Minecraft's screen adds Realms, Options, language and
 * accessibility buttons, a drawn logo and a panorama.
 */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237113_("Minecraft"));
    }

    @Override
    protected void m_7856_() {
        int x = f_96543_ / 2 - 100;
        int y = f_96544_ / 4 + 48;
        m_142416_(Button.m_253074_(Component.m_237113_("Singleplayer"), b -> f_96541_.m_91152_(new SelectWorldScreen(this))).m_252987_(x, y, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Multiplayer"), b -> f_96541_.m_91152_(new JoinMultiplayerScreen(this))).m_252987_(x, y + 24, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Quit Game"), b -> f_96541_.stop()).m_252987_(x, y + 72, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280137_(f_96547_, "MINECRAFT", f_96543_ / 2, 30, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
