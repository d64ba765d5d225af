// Stand-in for the game's light layers.
package net.minecraft.core.enums;

public enum LightLayer {
    Sky, Block
}
