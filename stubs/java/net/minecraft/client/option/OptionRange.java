// Stand-in for the game's whole-number option, from lowest to highest inclusive.
package net.minecraft.client.option;

public class OptionRange extends Option<Integer> {
    public final int lowest;
    public final int highest;

    public OptionRange(GameSettings gameSettings, String name, int value, int lowest, int highest) {
        super(gameSettings, name, value);
        this.lowest = lowest;
        this.highest = highest;
    }

    @Override
    void parse(String text) {
        value = Integer.parseInt(text);
    }
}
