// Stand-in for the game's options component that shows a button that steps through the values for the option it wraps.
package net.minecraft.client.gui.options.components;

import net.minecraft.client.option.OptionRange;

public class ToggleableOptionComponent implements OptionsComponent {
    public final OptionRange option;

    public ToggleableOptionComponent(OptionRange option) {
        this.option = option;
    }
}
