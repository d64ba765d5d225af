// Stand-in for the game's registry of options pages.
package net.minecraft.client.gui.options.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OptionsPages {
    private static final List<OptionsPage> PAGES = new ArrayList<>();

    private OptionsPages() {}

    public static OptionsPage register(OptionsPage page) {
        PAGES.add(page);
        return page;
    }

    public static List<OptionsPage> getPages() {
        return Collections.unmodifiableList(PAGES);
    }
}
