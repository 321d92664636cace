/*
 * Start and stop hooks the plugin calls on enable and disable, each with an empty body.
 */
package dev.evrilor.truesleeping;

import org.bukkit.plugin.java.JavaPlugin;

final class MetricsBootstrap {
    static void start(JavaPlugin plugin) {
        // No-op.
    }

    static void stop() {
        // Nothing to release.
    }
}
