/*
 * Reads the plugin configuration once into immutable values. It decides which worlds may get
 * accelerated nights, whether every online player must sleep first, whether weather is kept, how
 * long a night may take in real seconds, and whether sessions are logged. Only the enabled-world
 * set and its wildcard flag are private. Callers reach them through isWorldEnabled.
 */
package dev.evrilor.truesleeping;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

final class Settings {
    final boolean safeMultiplayerMode;
    final boolean preserveWeather;
    final double maxSleepSeconds;
    final boolean logSessions;
    private final Set<String> enabledWorlds;
    /**
     * Set when "*" appears in enabled-worlds. It then covers every overworld-type world, whatever
     * names are also listed.
     */
    private final boolean allNormalWorlds;

    private Settings(Set<String> enabledWorlds, boolean allNormalWorlds, boolean safeMultiplayerMode,
            boolean preserveWeather, double maxSleepSeconds, boolean logSessions) {
        this.enabledWorlds = enabledWorlds;
        this.allNormalWorlds = allNormalWorlds;
        this.safeMultiplayerMode = safeMultiplayerMode;
        this.preserveWeather = preserveWeather;
        this.maxSleepSeconds = maxSleepSeconds;
        this.logSessions = logSessions;
    }

    /**
     * Missing keys fall back to the defaults given here. An absent enabled-worlds list yields an
     * empty set with no wildcard, so no world is enabled.
     */
    static Settings load(FileConfiguration config) {
        List<String> configuredWorlds = config.getStringList("enabled-worlds");
        Set<String> names = new HashSet<>();
        boolean all = false;
        for (String world : configuredWorlds) {
            if ("*".equals(world)) {
                all = true;
            } else {
                // Names are lower-cased with the root locale so lookups ignore case. For example,
                // "World" and "world" match the same world.
                names.add(world.toLowerCase(Locale.ROOT));
            }
        }
        return new Settings(names, all, config.getBoolean("safe-multiplayer-mode", true),
                config.getBoolean("preserve-weather", true),
                clamp(config.getDouble("max-sleep-seconds", 10), 1, 60),
                config.getBoolean("log-sessions", true));
    }

    /**
     * Worlds that are not of the NORMAL environment, such as nether or end worlds, are rejected
     * before any name check.
     */
    boolean isWorldEnabled(World world) {
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return false;
        }
        return allNormalWorlds || enabledWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
