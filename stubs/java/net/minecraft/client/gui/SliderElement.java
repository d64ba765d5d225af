// Stand-in for the game's slider, a kind of button.
package net.minecraft.client.gui;

public class SliderElement extends ButtonElement {
    public SliderElement(int id, int xPosition, int yPosition, int width, int height, String displayString) {
        super(id, xPosition, yPosition, width, height, displayString);
    }
}
