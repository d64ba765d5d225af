// Stand-in for the game's photo mode overlay: a back button and the intensity slider below it.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScreenPhotoMode extends Screen {
    private SliderElement sliderIntensity;

    @Override
    public void init() {
        buttons.clear();
        buttons.add(new ButtonElement(0, 4, 4, 120, 20, "Back"));
        sliderIntensity = new SliderElement(1, 4, 26, 120, 20, "Intensity");
        buttons.add(sliderIntensity);
    }

    @Override
    public void buttonClicked(ButtonElement button) {
        if (button.id == 0) {
            Minecraft.getMinecraft().displayScreen(null);
        }
    }

    @Override
    public void removed() {
        sliderIntensity = null;
    }
}
