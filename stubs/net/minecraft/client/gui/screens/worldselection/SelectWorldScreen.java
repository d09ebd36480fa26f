// Stand-in for Minecraft 1.20.1's SelectWorldScreen: one button per folder in saves/, and Back.
package net.minecraft.client.gui.screens.worldselection;

import java.io.File;
import java.util.Arrays;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Each saves folder becomes one button, sorted by path; Minecraft shows a scrollable list and can
 * create, edit and delete worlds.
 */
public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.m_237113_("Select World"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        File[] worlds = new File("saves").listFiles(File::isDirectory);
        if (worlds == null) worlds = new File[0];
        Arrays.sort(worlds);
        int y = 32;
        for (File world : worlds) {
            String name = world.getName();
            m_142416_(Button.m_253074_(Component.m_237113_(name), b -> f_96541_.playWorld(name)).m_252987_(f_96543_ / 2 - 100, y, 200, 20).m_253136_());
            y += 24;
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_()).m_252987_(f_96543_ / 2 - 75, f_96544_ - 28, 150, 20).m_253136_());
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
