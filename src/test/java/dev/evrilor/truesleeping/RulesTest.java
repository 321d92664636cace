package dev.evrilor.truesleeping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class RulesTest {
    @BeforeEach
    void newServer() {
        Bukkit.reset();
    }

    @ParameterizedTest
    @CsvSource({"1.20.4-R0.1-SNAPSHOT, true", "1.20.3, true", "1.21, true", "26.1, true", "1.20, false",
            "1.20.2-R0.1-SNAPSHOT, false", "0.30, false", "garbage, false"})
    void versionGateAcceptsOnly1203AndNewer(String version, boolean supported) {
        // Suffixes such as -R0.1-SNAPSHOT must not change the result, and an unparsable string
        // counts as unsupported.
        Bukkit.setBukkitVersion(version);
        assertEquals(supported, VersionGate.isSupported());
    }

    @Test
    void settingsMatchNamesIgnoringCaseAndOnlyOverworlds() {
        World world = Bukkit.createWorld("world", World.Environment.NORMAL);
        World other = Bukkit.createWorld("other", World.Environment.NORMAL);
        // WORLD in upper case still matches the world named world, while other stays off.
        Settings named = Settings.load(new FileConfiguration(Map.of("enabled-worlds", List.of("WORLD"))));
        assertTrue(named.isWorldEnabled(world));
        assertFalse(named.isWorldEnabled(other));

        // The wildcard enables any normal world, but nether and end worlds stay off even under it.
        Settings all = Settings.load(new FileConfiguration(Map.of("enabled-worlds", List.of("*"))));
        assertTrue(all.isWorldEnabled(other));
        assertFalse(all.isWorldEnabled(Bukkit.createWorld("world_nether", World.Environment.NETHER)));
        assertFalse(all.isWorldEnabled(Bukkit.createWorld("world_the_end", World.Environment.THE_END)));
    }

    @Test
    void settingsClampMaxSleepSeconds() {
        // 600 is cut to 60, 0.2 is raised to 1, and a missing key gives the default of 10.
        assertEquals(60, Settings.load(new FileConfiguration(Map.of("max-sleep-seconds", 600))).maxSleepSeconds);
        assertEquals(1, Settings.load(new FileConfiguration(Map.of("max-sleep-seconds", 0.2))).maxSleepSeconds);
        assertEquals(10, Settings.load(new FileConfiguration(Map.of())).maxSleepSeconds);
    }

    @Test
    void sleepRequirementRoundsUpWithAFloorOfOne() {
        World world = Bukkit.createWorld("world", World.Environment.NORMAL);
        world.setGameRule(GameRule.PLAYERS_SLEEPING_PERCENTAGE, 50);
        Player first = Bukkit.addPlayer(world);
        Player second = Bukkit.addPlayer(world);
        Bukkit.addPlayer(world);
        // One of the four players is a spectator, so three count; 50% of 3 is 1.5, rounded up to 2
        // sleepers.
        Bukkit.addPlayer(world).setGameMode(GameMode.SPECTATOR);
        first.setSleeping(true);
        assertFalse(SleepRules.worldStillMeetsSleepRequirement(world), "3 players at 50% need 2");
        second.setSleeping(true);
        assertTrue(SleepRules.worldStillMeetsSleepRequirement(world));

        // 0% of 3 is 0, but the floor of one still asks for a sleeper, so nobody in bed fails.
        world.setGameRule(GameRule.PLAYERS_SLEEPING_PERCENTAGE, 0);
        first.setSleeping(false);
        second.setSleeping(false);
        assertFalse(SleepRules.worldStillMeetsSleepRequirement(world), "0% still needs one sleeper");
    }
}
