// Stand-in for the mod loader's class loader: it defines the game's and the mod's classes itself,
// each passed through the Mixin transformer, and leaves the JDK, the loader API, Mixin, ASM, slf4j
// and the test framework to its parent.
package net.fabricmc.loader;

import java.io.IOException;
import java.io.InputStream;

public class ModClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    public ModClassLoader(ClassLoader parent) {
        super(parent);
    }

    /** The game's, the mod's and GL's classes; Mixin may change these. */
    static boolean isTransformed(String name) {
        return name.startsWith("net.minecraft.") || name.startsWith("talvoto.") || name.startsWith("org.lwjgl.");
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isTransformed(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = Launcher.transformer.transformClassBytes(name, name, readClass(name));
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The untransformed bytes of a class on the class path. */
    byte[] readClass(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
