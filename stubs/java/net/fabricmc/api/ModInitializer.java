// Stand-in for the mod loader's entry point interface; the loader calls onInitialize() once at start.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
