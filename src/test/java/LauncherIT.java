/*
 * Integration tests that install the launcher into a temporary folder with stubs/install.sh, then
 * run its jar in a child JVM with a controlled environment and check the log file it writes.
 * launch strips the host's display, data-folder, session and OpenGL variables, adds only what each
 * test passes, and requires exit code 0. The tests check which data folder is chosen, when Mesa
 * software rendering is switched on, and how game crashes and missing libraries are reported.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged launcher as a user does, in a stand-in install laid out by stubs/install.sh, and reads its log. */
class LauncherIT {
    /**
     * Static, so one folder holds the install shared by every test; data below is fresh for each
     * test.
     */
    @TempDir
    static Path shared;
    @TempDir
    Path data;
    static Path install;

    @BeforeAll
    static void layOutInstall() throws Exception {
        // Built once before any test; all tests except the broken-install one read this install
        // and do not modify it.
        install = install(shared.resolve("install"));
    }

    static Path install(Path dir) throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/install.sh", dir.toString()).inheritIO().start().waitFor());
        // Returns the real path, resolving any symbolic links, so the paths the tests build from
        // it are in canonical form.
        return dir.toRealPath();
    }

    /** Starts the launcher with no display and the given environment; returns the log under dataRoot. */
    static String launch(Path install, Path dataRoot, Map<String, String> env, String... options) throws Exception {
        // Runs the jar with the same Java that runs the tests.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        // Options go before -jar, so they reach the launcher's JVM, for example
        // -Dlangla.profile=pc, and not its main method.
        command.addAll(List.of(options));
        command.addAll(List.of("-jar", install.resolve("launcher/langla-launcher.jar").toString()));
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        // Clears inherited variables so that only the map passed in decides the data folder, the
        // session type and the rendering mode.
        builder.environment().keySet().removeAll(List.of("DISPLAY", "LOCALAPPDATA", "APPDATA", "SESSIONNAME",
                "LANGLA_SOFTWARE_OPENGL", "LANGLA_HARDWARE_OPENGL"));
        builder.environment().putAll(env);
        // The launcher itself must exit with 0 even when the game fails, as in the exit-code-3
        // case below.
        assertEquals(0, builder.start().waitFor());
        return Files.readString(dataRoot.resolve("logs\\launcher.log"));
    }

    @Test
    void startsTheGameWithItsDataFolders() throws Exception {
        Path root = data.resolve("local").resolve("LangLa Online");
        String log = launch(install, root, Map.of("LOCALAPPDATA", data.resolve("local").toString()));
        assertTrue(log.contains("[GAME] Working directory: " + install.resolve("game")), log);
        assertTrue(log.contains("[GAME] langla.game.dir=" + install.resolve("game")), log);
        assertTrue(log.contains("[GAME] langla.user.data.dir=" + root), log);
        // The exit line must be the last one written to the log.
        assertTrue(log.endsWith("Game process exited with code 0." + System.lineSeparator()), log);
        for (String folder : List.of("config", "accounts", "prefs")) {
            assertTrue(Files.isDirectory(root.resolve(folder)), folder);
        }

        Path roaming = data.resolve("roaming");
        // With only APPDATA set, the data folder is expected under the roaming folder instead.
        log = launch(install, roaming.resolve("LangLa Online"), Map.of("APPDATA", roaming.toString()));
        assertTrue(log.contains("[GAME] langla.user.data.dir=" + roaming.resolve("LangLa Online")), log);
    }

    @Test
    void pcBuildNeverUsesSoftwareOpenGl() throws Exception {
        // The software flag is set here, yet the pc profile must still keep hardware rendering.
        String log = launch(install, data.resolve("LangLa Online PC"),
                Map.of("LOCALAPPDATA", data.toString(), "LANGLA_SOFTWARE_OPENGL", "1"), "-Dlangla.profile=pc");
        assertTrue(log.contains("Launcher build: 2026-10-07-pc-hardware-1"), log);
        assertTrue(log.contains("Mesa software rendering: false"), log);
        assertFalse(log.contains("langla.vps") || log.contains("allowSoftwareOpenGL"), log);
    }

    @Test
    void remoteDesktopGetsSoftwareOpenGlUnlessHardwareIsAsked() throws Exception {
        Path root = data.resolve("LangLa Online");
        String local = data.toString();
        // Either a remote-desktop session name or the software flag alone must turn on llvmpipe.
        for (String log : List.of(launch(install, root, Map.of("LOCALAPPDATA", local, "SESSIONNAME", "RDP-Tcp#0")),
                launch(install, root, Map.of("LOCALAPPDATA", local, "LANGLA_SOFTWARE_OPENGL", "1")))) {
            assertTrue(log.contains("Mesa software rendering: true, driver=llvmpipe"), log);
            assertTrue(log.contains("[GAME] LIBGL_ALWAYS_SOFTWARE=1") && log.contains("[GAME] langla.vps=true"), log);
        }
        // The hardware flag wins over a remote-desktop session.
        String log = launch(install, root,
                Map.of("LOCALAPPDATA", local, "SESSIONNAME", "RDP-Tcp#0", "LANGLA_HARDWARE_OPENGL", "1"));
        assertTrue(log.contains("Mesa software rendering: false"), log);
        assertFalse(log.contains("[GAME] LIBGL_ALWAYS_SOFTWARE=1") || log.contains("langla.vps"), log);
    }

    @Test
    void reportsGameErrorsAndMissingParts() throws Exception {
        // A private install, so the files replaced and deleted below do not reach the shared one.
        Path broken = install(data.resolve("install"));
        Path root = data.resolve("LangLa Online");
        Map<String, String> env = Map.of("LOCALAPPDATA", data.toString());
        // Replaces the bundled runtime with a script that prints one line and exits with 3.
        Files.writeString(broken.resolve("runtime\\bin\\java.exe"), "#!/bin/sh\necho game crashed\nexit 3\n");
        String log = launch(broken, root, env);
        assertTrue(log.matches("(?s).*\\[GAME\\] game crashed\\R.*Game process exited with code 3\\.\\R"), log);

        // Without gdx.jar the launcher must stop before it starts the game, so no line should
        // carry the game prefix.
        Files.delete(broken.resolve("game\\lib\\gdx.jar"));
        log = launch(broken, root, env);
        assertTrue(log.contains("Launch failure: IllegalStateException: Thiếu LibGDX runtime: "
                + broken.resolve("game\\lib\\gdx.jar")), log);
        assertFalse(log.contains("[GAME]"), log);
    }
}
