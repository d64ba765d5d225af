// Stand-in for the game's slider: a button with a value 0..1.
package net.minecraft.client.gui;

public class SliderElement extends ButtonElement {
    public float sliderValue;

    public SliderElement(int id, int xPosition, int yPosition, int width, int height, String displayString, float sliderValue) {
        super(id, xPosition, yPosition, width, height, displayString);
        this.sliderValue = sliderValue;
    }
}
