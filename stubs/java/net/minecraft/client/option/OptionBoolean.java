// Stand-in for the game's on/off option.
package net.minecraft.client.option;

public class OptionBoolean extends Option<Boolean> {
    public OptionBoolean(GameSettings gameSettings, String name, boolean value) {
        super(gameSettings, name, value);
    }

    @Override
    void parse(String text) {
        value = Boolean.parseBoolean(text);
    }
}
