/*
 * Starts a bundled Java game client as a child process and records the launch in a per-user log.
 * It first finds the install root and the user data directory, and opening the log there creates
 * the folders the client is pointed at. It then checks that the bundled runtime and jars exist and
 * builds a `java` command line with data-directory properties, rendering flags and a classpath. It
 * adjusts the child's environment, copies its merged output into the log on a separate thread and
 * waits for it to end. The `langla.profile` property selects the PC profile, which changes the app
 * name, the build label and every rendering decision.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JOptionPane;

public final class LangLaOnlineLauncher {
    private static final String CLIENT_MAIN = "com.beatdz.langlalau.DesktopLauncher";
    private static final String CLIENT_JAR = "game\\core\\client-core.jar";
    private static final String GDX_JAR = "game\\lib\\gdx.jar";
    /**
     * True only when the property equals "pc", ignoring case; an absent property reads as "" and
     * gives false. Because `APP_NAME` also names the data directory, the two profiles keep
     * separate settings and logs.
     */
    private static final boolean PC_PROFILE = "pc".equalsIgnoreCase(System.getProperty("langla.profile", ""));
    private static final String APP_NAME = PC_PROFILE ? "LangLa Online PC" : "LangLa Online";
    private static final String BUILD_ID = PC_PROFILE
            ? "2026-10-07-pc-hardware-1"
            : "2026-10-07-vps-resolution-12";

    private LangLaOnlineLauncher() {
    }

    public static void main(String[] args) {
        Path root = findInstallRoot();
        Path dataRoot = getUserDataRoot();
        // Must run before any `log` call, because it chooses the log path and creates the config,
        // accounts and prefs folders that the child's properties point at.
        Path log = openLog(dataRoot);

        log(log, APP_NAME + " launcher starting.");
        log(log, "Launcher build: " + BUILD_ID);
        log(log, "Install directory: " + root);
        log(log, "User data directory: " + dataRoot);

        try {
            Path javaExe = root.resolve("runtime\\bin\\java.exe");
            Path clientJar = root.resolve(CLIENT_JAR);
            Path gdxJar = root.resolve(GDX_JAR);
            Path gameDir = root.resolve("game");

            // A missing item throws `IllegalStateException` before any command is built; the catch
            // below logs it and shows its message in a dialog.
            requireFile(javaExe, "Java runtime bundled with " + APP_NAME);
            requireFile(clientJar, "game client");
            requireFile(gdxJar, "LibGDX runtime");
            requireDirectory(gameDir, "game directory");

            List<String> command = new ArrayList<String>();
            command.add(javaExe.toAbsolutePath().toString());
            command.add("-Xmx768m");
            command.add("-Dfile.encoding=UTF-8");
            command.add("-Dsun.stdout.encoding=UTF-8");
            command.add("-Dsun.stderr.encoding=UTF-8");
            command.add("-Dlangla.user.data.dir=" + dataRoot.toAbsolutePath());
            command.add("-Dlangla.config.dir=" + dataRoot.resolve("config").toAbsolutePath());
            command.add("-Dlangla.accounts.dir=" + dataRoot.resolve("accounts").toAbsolutePath());
            command.add("-Djava.util.prefs.userRoot=" + dataRoot.resolve("prefs").toAbsolutePath());
            // Outside the PC profile these flags are added on every launch, even when software
            // OpenGL is not selected.
            if (!PC_PROFILE) {
                command.add("-Dorg.lwjgl.opengl.Display.allowSoftwareOpenGL=true");
                command.add("-Dsun.java2d.d3d=false");
                command.add("-Dsun.java2d.opengl=false");
            }
            command.add("-Dlangla.game.dir=" + gameDir.toAbsolutePath());
            command.add("-Djava.library.path=" + gameDir.toAbsolutePath());
            command.add("-Dorg.lwjgl.librarypath=" + gameDir.toAbsolutePath());
            // This check runs again in `configureEnvironment`. With both `LANGLA_SOFTWARE_OPENGL`
            // and `LANGLA_HARDWARE_OPENGL` set to 1, these properties are added but the Mesa
            // variables are not.
            if (shouldUseSoftwareOpenGL()) {
                command.add("-Dlangla.disable.audio=true");
                command.add("-Dlangla.vps=true");
            }
            command.add("-cp");
            // Joins the client jar and the `game\lib\*` entry with `File.pathSeparator`; the
            // `java` launcher expands the trailing `*` to the jars in that folder.
            command.add(clientJar.toAbsolutePath() + File.pathSeparator
                    + gameDir.resolve("lib").toAbsolutePath() + "\\*");
            command.add(CLIENT_MAIN);

            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(gameDir.toFile());
            // Merging stderr into stdout lets one reader thread drain everything, so the child
            // cannot block on a full, unread error pipe.
            builder.redirectErrorStream(true);
            configureEnvironment(builder.environment(), root, gameDir);

            log(log, "Working directory: " + gameDir.toAbsolutePath());
            log(log, "Java executable: " + javaExe.toAbsolutePath());
            log(log, "Bootstrap class: " + CLIENT_MAIN);
            // Reads the environment back so the log shows what `configureEnvironment` actually
            // decided.
            log(log, "Mesa software rendering: "
                    + "1".equals(builder.environment().get("LIBGL_ALWAYS_SOFTWARE"))
                    + ", driver=" + builder.environment().getOrDefault("GALLIUM_DRIVER", "default"));

            Process process = builder.start();
            Thread output = streamOutput(process, log);
            int result = process.waitFor();
            // Joining after `waitFor` lets the last output lines reach the log before the exit
            // message.
            output.join();
            if (result == -1) {
                log(log, "Game process closed normally.");
            } else {
                log(log, "Game process exited with code " + result + ".");
            }
            // Both 0 and -1 avoid the dialog, but only -1 is logged as a normal close; 0 is logged
            // as an ordinary exit code.
            if (result != 0 && result != -1) {
                showError(APP_NAME + " đã thoát với mã lỗi " + result + ". Xem log tại: " + log);
            }
        } catch (Exception exception) {
            log(log, "Launch failure: " + exception.getClass().getSimpleName()
                    + ": " + exception.getMessage());
            showError("Không thể khởi động " + APP_NAME + ".\n\n"
                    + exception.getMessage() + "\n\nXem log tại: " + log);
        }
    }

    private static void configureEnvironment(Map<String, String> environment, Path root,
            Path gameDir) {
        String path = environment.getOrDefault("PATH", "");
        // Prepends the install root, the game directory and the runtime's `bin` folder, so their
        // DLLs are found before anything on the inherited PATH.
        environment.put("PATH", root.toAbsolutePath() + File.pathSeparator
                + gameDir.toAbsolutePath() + File.pathSeparator
                + root.resolve("runtime\\bin").toAbsolutePath() + File.pathSeparator + path);
        // `LANGLA_HARDWARE_OPENGL=1` vetoes these Mesa variables even when
        // `LANGLA_SOFTWARE_OPENGL=1` made the check return true.
        if (shouldUseSoftwareOpenGL() && !"1".equals(System.getenv("LANGLA_HARDWARE_OPENGL"))) {
            environment.put("LIBGL_ALWAYS_SOFTWARE", "1");
            environment.put("GALLIUM_DRIVER", "llvmpipe");
            environment.put("MESA_GL_VERSION_OVERRIDE", "2.1");
            environment.put("MESA_GLSL_VERSION_OVERRIDE", "120");
        }
    }

    /**
     * Decides in a fixed order: the PC profile never uses software OpenGL, then each env override
     * is checked, then server editions and remote sessions are detected. For example, SESSIONNAME
     * "RDP-Tcp#3" lowercases to "rdp-tcp#3" and returns true, while "Console" returns false.
     */
    private static boolean shouldUseSoftwareOpenGL() {
        if (PC_PROFILE) return false;
        if ("1".equals(System.getenv("LANGLA_SOFTWARE_OPENGL"))) return true;
        if ("1".equals(System.getenv("LANGLA_HARDWARE_OPENGL"))) return false;
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("server")) return true;
        String session = System.getenv("SESSIONNAME");
        return session != null && session.toLowerCase(Locale.ROOT).startsWith("rdp-");
    }

    /**
     * Decodes as UTF-8 to match the `sun.stdout.encoding` passed to the child. The thread is a
     * daemon so it cannot keep the JVM alive, and `main` joins it explicitly.
     */
    private static Thread streamOutput(final Process process, final Path log) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        log(log, "[GAME] " + line);
                    }
                } catch (IOException exception) {
                    log(log, "Cannot read game output: " + exception.getMessage());
                }
            }
        }, "LangLa-Game-Output");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static Path findInstallRoot() {
        try {
            // The launcher's code location sits one directory below the install root.
            Path location = Paths.get(LangLaOnlineLauncher.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).toAbsolutePath();
            // For a jar the code location is a file, so its folder is taken and then that folder's
            // parent. For a classes directory the directory itself is taken, then its parent.
            Path candidate = Files.isDirectory(location) ? location : location.getParent();
            candidate = candidate == null ? null : candidate.getParent();
            // The candidate is accepted only if the client jar exists under it. The
            // working-directory fallback below is unchecked, so `requireFile` in `main` reports a
            // wrong root.
            if (candidate != null && Files.exists(candidate.resolve(CLIENT_JAR))) {
                return candidate;
            }
        } catch (Exception ignored) {
        }
        return Paths.get(System.getProperty("user.dir")).toAbsolutePath();
    }

    /**
     * Falls back from LOCALAPPDATA to APPDATA, then `user.home`, then the temp directory; blank
     * values count as missing.
     */
    private static Path getUserDataRoot() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null || localAppData.isBlank()) {
            localAppData = System.getenv("APPDATA");
        }
        if (localAppData == null || localAppData.isBlank()) {
            localAppData = System.getProperty("user.home");
        }
        if (localAppData == null || localAppData.isBlank()) {
            localAppData = System.getProperty("java.io.tmpdir");
        }
        return Paths.get(localAppData).resolve(APP_NAME).toAbsolutePath();
    }

    private static Path openLog(Path dataRoot) {
        Path log = dataRoot.resolve("logs\\launcher.log");
        try {
            Files.createDirectories(dataRoot.resolve("config"));
            Files.createDirectories(dataRoot.resolve("accounts"));
            Files.createDirectories(dataRoot.resolve("prefs"));
            Files.createDirectories(log.getParent());
            // Truncating the log means each launch starts a fresh file.
            Files.write(log, new byte[0], StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            return log;
        } catch (IOException exception) {
            Path fallback = Paths.get(System.getProperty("java.io.tmpdir"))
                    .resolve(APP_NAME + "\\logs\\launcher.log");
            try {
                Files.createDirectories(fallback.getParent());
                Files.write(fallback, new byte[0], StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            } catch (IOException ignored) {
            }
            // The fallback path is returned even if it could not be created, and `log` silently
            // ignores failed writes, so logging never stops the launch.
            return fallback;
        }
    }

    private static void log(Path log, String message) {
        if (log == null) return;
        // A new formatter on each call means the main thread and the output thread never share one
        // `SimpleDateFormat` instance.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        // Opens, appends to and closes the file for each message, so lines written before a crash
        // are already on disk.
        try (BufferedWriter writer = Files.newBufferedWriter(log, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            writer.write("[" + stamp + "] " + message);
            writer.newLine();
        } catch (IOException ignored) {
        }
    }

    private static void requireFile(Path file, String description) {
        if (!Files.isRegularFile(file)) {
            // The message becomes part of the error dialog text in `main`.
            throw new IllegalStateException("Thiếu " + description + ": " + file);
        }
    }

    private static void requireDirectory(Path directory, String description) {
        if (!Files.isDirectory(directory)) {
            throw new IllegalStateException("Thiếu " + description + ": " + directory);
        }
    }

    private static void showError(String message) {
        try {
            // Any failure to show the dialog, such as in a headless environment, is ignored so the
            // launcher still exits.
            JOptionPane.showMessageDialog(null, message, APP_NAME, JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) {
        }
    }
}
