package me.PM2.AdvancedCrates;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;

/**
 * Boots the stand-in server in a folder with the built plug-in jar (and the stand-in
 * PlaceholderAPI, ItemsAdder and Citizens) in its plugins/, as a server owner would, and runs
 * console lines on it, collecting what the server prints.
 */
public final class StandInServer implements AutoCloseable {
    private final CraftServer server;
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public final File folder;

    public StandInServer(Path folder) throws IOException {
        this.folder = folder.toFile();
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Paths.get(System.getProperty("pluginJar")), plugins.resolve("AdvancedCrates.jar"));
        for (String standIn : new String[]{"PlaceholderAPI", "ItemsAdder", "Citizens"}) {
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve(standIn + ".jar")))) {
                jar.putNextEntry(new JarEntry("plugin.yml"));
                jar.write(Files.readAllBytes(Paths.get("../stubs/plugins", standIn, "plugin.yml")));
            }
        }
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                console.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        server = CraftServer.start(this.folder);
    }

    /** Runs the lines as the console does and returns what was printed meanwhile. */
    public String run(String... lines) {
        int from;
        synchronized (printed) {
            from = printed.size();
        }
        for (String line : lines) {
            server.runCommandLine(line);
        }
        synchronized (printed) {
            return new String(printed.toByteArray(), from, printed.size() - from, StandardCharsets.UTF_8);
        }
    }

    /** Everything printed since the server started. */
    public String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public File dataFile(String name) {
        return new File(folder, "plugins/AdvancedCrates/" + name);
    }

    @Override
    public void close() {
        server.shutdown();
        System.setOut(console);
    }
}
