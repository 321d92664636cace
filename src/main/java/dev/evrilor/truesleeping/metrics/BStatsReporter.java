package dev.evrilor.truesleeping.metrics;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the one metrics client of the plugin between enable and disable.
 */
public final class BStatsReporter {
    /**
     * The id the plugin is registered under on bStats.
     */
    static final int SERVICE_ID = 23968;
    /**
     * Null before start succeeds and again after stop.
     */
    private static MetricsClient client;

    private BStatsReporter() {
    }

    public static void start(JavaPlugin plugin) {
        try {
            // Only IllegalStateException is caught; the constructor throws it when the shared
            // bStats config cannot be created.
            client = new MetricsClient(plugin, SERVICE_ID);
        } catch (IllegalStateException exception) {
            // Without a writable bStats config the plugin runs without metrics.
            plugin.getLogger().warning("bStats metrics not started: " + exception.getMessage());
        }
    }

    /**
     * Safe when start never ran, as when an old server disables the plugin during enable.
     */
    public static void stop() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
