// Stand-in for the game's options component that shows an on/off button for the option it wraps.
package net.minecraft.client.gui.options.components;

import net.minecraft.client.option.OptionBoolean;

public class BooleanOptionComponent implements OptionsComponent {
    public final OptionBoolean option;

    public BooleanOptionComponent(OptionBoolean option) {
        this.option = option;
    }
}
