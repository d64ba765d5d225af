// Stand-in for the game's options page component.
package net.minecraft.client.gui.options.components;

public interface OptionsComponent {
}
