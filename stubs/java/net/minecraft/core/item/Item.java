// Stand-in for the game's item: a key, and a stack of one as its default.
package net.minecraft.core.item;

public class Item {
    public final String key;

    public Item(String key) {
        this.key = key;
    }

    public ItemStack getDefaultStack() {
        return new ItemStack(this);
    }
}
