// Stand-in for the game's settings: the options the mod reads, every registered option saved to and
// loaded from the options file as name:value lines, and the game's labels for option values.
package net.minecraft.client.option;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.lang.I18n;

public class GameSettings {
    private final List<Option<?>> options = new ArrayList<>();
    private final File optionsFile;

    /** In chunks. */
    public final OptionRange renderDistance = new OptionRange(this, "renderDistance", 8, 2, 16);
    /** 1 for fancy, 0 for fast. */
    public final OptionRange fancyGraphics = new OptionRange(this, "fancyGraphics", 1, 0, 1);
    /** 0 leaves the cloud height to the world. */
    public final OptionRange cloudHeight = new OptionRange(this, "cloudHeight", 0, 0, 256);
    public boolean hideGUI = false;

    public GameSettings(Minecraft mc, File optionsFile) {
        this.optionsFile = optionsFile;
        loadOptions();
    }

    void register(Option<?> option) {
        options.add(option);
    }

    public void loadOptions() {
        if (!optionsFile.isFile()) return;
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                for (Option<?> option : options) {
                    if (option.name.equals(line.substring(0, colon))) {
                        try {
                            option.parse(line.substring(colon + 1));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void saveOptions() {
        StringBuilder out = new StringBuilder();
        for (Option<?> option : options) {
            out.append(option.name).append(':').append(option.value).append('\n');
        }
        try {
            Files.writeString(optionsFile.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void optionChanged(Option<?> option) {
        saveOptions();
    }

    public String getDisplayString(Option<?> option) {
        if (option instanceof OptionBoolean) {
            return I18n.getInstance().translateKey((Boolean) option.value ? "options.on" : "options.off");
        }
        return String.valueOf(option.value);
    }
}
