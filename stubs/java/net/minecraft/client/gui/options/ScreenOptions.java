// Stand-in for the game's options screen: init() builds its pages from the OptionsPages registry.
package net.minecraft.client.gui.options;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Screen;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.client.gui.options.data.OptionsPages;

public class ScreenOptions extends Screen {
    public final List<OptionsPage> pages = new ArrayList<>();

    @Override
    public void init() {
        pages.clear();
        pages.addAll(OptionsPages.getPages());
    }
}
