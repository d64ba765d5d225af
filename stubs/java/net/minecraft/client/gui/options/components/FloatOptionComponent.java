// Stand-in for the game's options component that shows a slider for the option it wraps.
package net.minecraft.client.gui.options.components;

import net.minecraft.client.option.OptionFloat;

public class FloatOptionComponent implements OptionsComponent {
    public final OptionFloat option;

    public FloatOptionComponent(OptionFloat option) {
        this.option = option;
    }
}
