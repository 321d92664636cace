/*
 * Sends anonymous server statistics to bStats on a background schedule. The constructor reads or
 * creates the shared bStats config and, if it is enabled, starts one daemon thread that runs
 * submit once after a random delay and then every thirty minutes. Each submit moves to the server
 * main thread to read player and server details, then hands them back to the metrics thread. That
 * thread builds a JSON payload, gzips it and POSTs it. close stops the thread, and submit calls
 * close itself once the plugin is disabled.
 */
package dev.evrilor.truesleeping.metrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

final class MetricsClient implements AutoCloseable {
    private final JavaPlugin plugin;
    private final int pluginId;
    private final String uuid;
    private final ScheduledExecutorService scheduler;

    MetricsClient(JavaPlugin plugin, int pluginId) {
        this.plugin = plugin;
        this.pluginId = pluginId;
        // The parent of the plugin's data folder is the plugins directory, so every plugin on the
        // server shares this bStats/config.yml.
        Properties properties = loadConfig(new File(plugin.getDataFolder().getParentFile(), "bStats/config.yml"));
        if (!Boolean.parseBoolean(properties.getProperty("enabled", "true"))) {
            // When disabled, nothing is scheduled and both fields stay null, which is why close
            // checks the scheduler for null.
            uuid = null;
            scheduler = null;
            return;
        }
        uuid = properties.getProperty("serverUuid");
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "TrueSleeping-bStats");
            thread.setDaemon(true);
            return thread;
        });
        // The first submission comes 180 to 359 seconds after startup.
        long delay = 180 + ThreadLocalRandom.current().nextInt(180);
        // The repeating run starts 0 to 1799 seconds after the first one. For example, a delay of
        // 200 and a draw of 1000 give repeats at 1200, 3000, 4800 seconds and so on.
        long periodStart = delay + ThreadLocalRandom.current().nextInt(1800);
        scheduler.schedule(this::submit, delay, TimeUnit.SECONDS);
        scheduler.scheduleAtFixedRate(this::submit, periodStart, 1800, TimeUnit.SECONDS);
    }

    // Reads the shared bStats config as simple "key: value" lines, creating it if absent.
    private static Properties loadConfig(File file) {
        Properties properties = new Properties();
        if (file.isFile()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String trimmed = line.strip();
                    int separatorIndex = trimmed.indexOf(':');
                    // Only the first colon splits a line, so values that contain colons stay
                    // whole. Comment lines and lines with an empty key are skipped.
                    if (separatorIndex > 0 && !trimmed.startsWith("#")) {
                        String value = trimmed.substring(separatorIndex + 1).trim();
                        // The length check keeps a value that is a single quote character from
                        // being cut to an invalid substring.
                        if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                            value = value.substring(1, value.length() - 1);
                        }
                        properties.setProperty(trimmed.substring(0, separatorIndex).trim(), value);
                    }
                }
            } catch (IOException ignored) {
            }
        }
        String serverUuid = properties.getProperty("serverUuid", "");
        try {
            // A missing or malformed serverUuid is replaced by a random one. The file is written
            // only when it does not exist yet, so a replacement for an existing file lasts only
            // for this run.
            UUID.fromString(serverUuid);
        } catch (IllegalArgumentException ignored) {
            serverUuid = UUID.randomUUID().toString();
        }
        properties.setProperty("serverUuid", serverUuid);
        if (!properties.containsKey("enabled")) {
            properties.setProperty("enabled", "true");
        }
        if (!file.isFile()) {
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.writeString(file.toPath(), """
                        # bStats global settings (shared by plugins)
                        enabled: %s
                        serverUuid: %s
                        """.formatted(properties.getProperty("enabled"), serverUuid), StandardCharsets.UTF_8);
            } catch (IOException exception) {
                // A failure to create the file aborts the constructor, so no scheduler is started.
                throw new IllegalStateException("Cannot create bStats configuration", exception);
            }
        }
        return properties;
    }

    private void submit() {
        // This runs on the metrics thread. Once the plugin is disabled, it stops all further runs
        // instead of sending data.
        if (!plugin.isEnabled()) {
            close();
            return;
        }
        try {
            // Server data is read on the main thread, then sent from the metrics thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The main-thread task can run after close. Checking isShutdown first avoids
                // execute throwing RejectedExecutionException on a stopped executor.
                if (!plugin.isEnabled() || scheduler.isShutdown()) {
                    return;
                }
                int playerCount = Bukkit.getOnlinePlayers().size();
                int onlineMode = Bukkit.getOnlineMode() ? 1 : 0;
                String bukkitVersion = Bukkit.getVersion();
                String bukkitName = Bukkit.getName();
                scheduler.execute(() -> send(playerCount, onlineMode, bukkitVersion, bukkitName));
            });
        } catch (Exception exception) {
            // Errors such as being unable to schedule the main-thread task are logged only at fine
            // level, so the next periodic run still happens.
            plugin.getLogger().fine("bStats collection failed: " + exception);
        }
    }

    private void send(int playerCount, int onlineMode, String bukkitVersion, String bukkitName) {
        try {
            // The JSON is assembled by hand. Numbers are inserted directly, and every string from
            // the server or system properties goes through json for quoting and escaping.
            String data = "{\"serverUUID\":\"" + uuid + "\",\"metricsVersion\":\"3.2.1\",\"playerAmount\":" + playerCount
                    + ",\"onlineMode\":" + onlineMode + ",\"bukkitVersion\":" + json(bukkitVersion)
                    + ",\"bukkitName\":" + json(bukkitName)
                    + ",\"javaVersion\":" + json(System.getProperty("java.version")) + ",\"osName\":"
                    + json(System.getProperty("os.name")) + ",\"osArch\":" + json(System.getProperty("os.arch"))
                    + ",\"osVersion\":" + json(System.getProperty("os.version")) + ",\"coreCount\":"
                    + Runtime.getRuntime().availableProcessors() + ",\"service\":{\"id\":" + pluginId
                    + ",\"pluginVersion\":\"1.0.1a\",\"customCharts\":[]}}";
            byte[] compressed;
            try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                 GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream)) {
                gzipStream.write(data.getBytes(StandardCharsets.UTF_8));
                // finish writes the gzip trailer. toByteArray is called before the streams close,
                // so without finish the payload would be truncated.
                gzipStream.finish();
                compressed = byteStream.toByteArray();
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("https://bstats.org/api/v2/data/bukkit").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Metrics-Service/1");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(compressed);
            }
            // Reading the response code makes the request complete. The code itself is ignored,
            // and failures are only logged below.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception exception) {
            plugin.getLogger().fine("bStats metrics submission failed: " + exception);
        }
    }

    private static String json(String s) {
        if (s == null) {
            return "null";
        }
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled. For example, a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    @Override
    public void close() {
        if (scheduler != null) {
            // shutdownNow cancels pending runs and interrupts a send in progress. Calling it again
            // has no further effect.
            scheduler.shutdownNow();
        }
    }
}
