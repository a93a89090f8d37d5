// Stand-in for the game client in client-core.jar, the maker's LibGDX game, which is not rebuilt here.
// It prints what the launcher handed it, one "name=value" a line, and exits with 0.
package com.beatdz.langlalau;

import java.nio.file.Paths;
import java.util.TreeSet;

public final class DesktopLauncher {
    public static void main(String[] args) {
        System.out.println("Working directory: " + Paths.get("").toAbsolutePath());
        for (String name : new TreeSet<String>(System.getProperties().stringPropertyNames())) {
            if (name.startsWith("langla.") || name.startsWith("org.lwjgl.")) {
                System.out.println(name + "=" + System.getProperty(name));
            }
        }
        for (String name : new String[] {"LIBGL_ALWAYS_SOFTWARE", "GALLIUM_DRIVER",
                "MESA_GL_VERSION_OVERRIDE", "MESA_GLSL_VERSION_OVERRIDE"}) {
            System.out.println(name + "=" + System.getenv(name));
        }
    }
}
