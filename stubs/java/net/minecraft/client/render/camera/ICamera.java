// Stand-in for the game's camera: its position now and between ticks.
package net.minecraft.client.render.camera;

public interface ICamera {
    double getX();

    double getY();

    double getZ();

    double getX(float partialTicks);

    double getY(float partialTicks);

    double getZ(float partialTicks);
}
