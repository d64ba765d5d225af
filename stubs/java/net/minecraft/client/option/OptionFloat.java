// Stand-in for the game's slider option, a fraction 0..1.
package net.minecraft.client.option;

public class OptionFloat extends Option<Float> {
    public OptionFloat(GameSettings gameSettings, String name, float value) {
        super(gameSettings, name, value);
    }

    @Override
    void parse(String text) {
        value = Float.parseFloat(text);
    }
}
