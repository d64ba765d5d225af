package net.fabricmc.loader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Starts the mod through the stand-in loader, as the game starts it, before any test class loads,
 * and makes the loader the one test classes load through, so they see the game with the mixins
 * applied. Keeps what the start logged for the start test.
 */
public class LoaderSessionListener implements LauncherSessionListener {
    public static String startLog;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            // Each run starts as a first start, with no settings saved by an earlier run.
            Files.deleteIfExists(Path.of("config", "btaweather.properties"));
            // The start logs to stderr, so it is captured here for startLog.
            System.setErr(new PrintStream(log, true));
            Thread.currentThread().setContextClassLoader(Launcher.boot());
        } catch (Exception e) {
            throw new IllegalStateException("the mod did not start", e);
        } finally {
            // Restored even when the start fails, and the captured text is echoed so it still
            // shows in the test output.
            System.setErr(err);
            err.print(log);
        }
        // Reached only after a successful start; on a failure startLog stays null.
        startLog = log.toString();
    }
}
