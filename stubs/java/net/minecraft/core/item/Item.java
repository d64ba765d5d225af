// Stand-in for the game's item, with a stack of one as its default.
package net.minecraft.core.item;

public class Item {
    public ItemStack getDefaultStack() {
        return new ItemStack(this);
    }
}
