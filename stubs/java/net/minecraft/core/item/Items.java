// Stand-in for the game's item list.
package net.minecraft.core.item;

public final class Items {
    public static final Item BUCKET_WATER = new Item();

    private Items() {}
}
