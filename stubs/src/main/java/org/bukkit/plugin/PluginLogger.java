// Stand-in for the Bukkit API class org.bukkit.plugin.PluginLogger (written for this project's calls).
package org.bukkit.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;

/** A logger whose records print as "[name] message" through the server's output. */
public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin context) {
        this(context.getName());
    }

    public PluginLogger(String prefix) {
        super(prefix, null);
        this.prefix = prefix;
        // Unlike Bukkit, records skip parent handlers and go only through CraftServer.print0.
        setUseParentHandlers(false);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) {
            return;
        }
        String text = new SimpleFormatter().formatMessage(record);
        if (record.getThrown() != null) {
            StringWriter w = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(w));
            text += "\n" + w;
        }
        CraftServer.print0(prefix, text);
    }
}
