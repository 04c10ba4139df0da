// Stand-in for CraftBukkit's console entry point org.bukkit.craftbukkit.Main (written for this project's calls).
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;

/** Starts the server in the current folder, then runs each line of standard input; "stop" or the end of input stops it. */
public class Main {
    public static void main(String[] args) throws IOException {
        // args is ignored, while CraftBukkit's Main parses it for server options.
        CraftServer server = CraftServer.start(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!server.runCommandLine(line)) {
                System.exit(0);
            }
        }
        server.shutdown();
        System.exit(0);
    }
}
