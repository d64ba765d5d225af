// Stand-in for the game's options page: a title key, an icon and its categories in order.
package net.minecraft.client.gui.options.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.core.item.ItemStack;

public class OptionsPage {
    public final String translationKey;
    public final ItemStack icon;
    public final List<OptionsCategory> categories = new ArrayList<>();

    public OptionsPage(String translationKey, ItemStack icon) {
        this.translationKey = translationKey;
        this.icon = icon;
    }

    public OptionsPage withComponent(OptionsCategory category) {
        categories.add(category);
        return this;
    }
}
