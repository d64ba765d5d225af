// Stand-in for the game's option: a named value that registers with its settings, which save and
// load it with the game's options file.
package net.minecraft.client.option;

public abstract class Option<T> {
    public final GameSettings gameSettings;
    public final String name;
    public T value;

    protected Option(GameSettings gameSettings, String name, T value) {
        this.gameSettings = gameSettings;
        this.name = name;
        this.value = value;
        gameSettings.register(this);
    }

    public T get() {
        return value;
    }

    abstract void parse(String text);
}
