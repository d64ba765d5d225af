// Stand-in for the game's translations: lang/en_US.lang for the game's own keys and, for each mod
// whose fabric.mod.json is on the classpath, assets/<mod id>/lang/en_US.lang. A missing key reads
// as itself.
package net.minecraft.core.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class I18n {
    private static I18n instance;

    private final Properties entries = new Properties();

    private I18n() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            load(loader.getResource("lang/en_US.lang"));
            Pattern id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
            for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (InputStream in = mod.openStream()) {
                    Matcher m = id.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) load(loader.getResource("assets/" + m.group(1) + "/lang/en_US.lang"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static I18n getInstance() {
        if (instance == null) instance = new I18n();
        return instance;
    }

    public String translateKey(String key) {
        return entries.getProperty(key, key);
    }

    private void load(URL url) throws IOException {
        if (url == null) return;
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            entries.load(in);
        }
    }
}
