// Stand-in for the game's button: an id, a rectangle and its text.
package net.minecraft.client.gui;

public class ButtonElement {
    public int id;
    public int xPosition;
    public int yPosition;
    public int width;
    public int height;
    public String displayString;

    public ButtonElement(int id, int xPosition, int yPosition, int width, int height, String displayString) {
        this.id = id;
        this.xPosition = xPosition;
        this.yPosition = yPosition;
        this.width = width;
        this.height = height;
        this.displayString = displayString;
    }
}
