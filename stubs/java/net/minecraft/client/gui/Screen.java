// Stand-in for the game's screen: its buttons, built in init(), and the click and close calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class Screen {
    public final List<ButtonElement> buttons = new ArrayList<>();

    public void init() {
    }

    public void buttonClicked(ButtonElement button) {
    }

    public void removed() {
    }
}
