package dev.evrilor.truesleeping;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The plugin loaded from plugin.yml and enabled on the stand-in server, whose ticks fire the events.
 */
class TrueSleepingPluginTest {
    /**
     * Logger.getLogger gives one shared logger per name, so the handler added to it sees what is
     * logged under TrueSleeping.
     */
    private static final Logger LOGGER = Logger.getLogger("TrueSleeping");
    /**
     * Copy-on-write, so a record published from another thread while a test streams the list does
     * not break the iteration.
     */
    private final List<LogRecord> log = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord logRecord) {
            log.add(logRecord);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    /**
     * A new folder per test that plays the server folder, holding plugins/TrueSleeping and
     * plugins/bStats.
     */
    @TempDir
    Path server;
    private JavaPlugin plugin;

    @BeforeEach
    void newServer() {
        Bukkit.reset();
        LOGGER.addHandler(capture);
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        if (plugin != null) {
            Bukkit.getPluginManager().disablePlugin(plugin);
        }
        // The logger is static, so without removal every test would leave another capture handler
        // on it.
        LOGGER.removeHandler(capture);
        for (Thread thread : metricsThreads()) {
            // Waits up to two seconds per thread, so a later test expecting no metrics thread does
            // not see one still ending.
            thread.join(2000);
        }
    }

    @Test
    void enablingWritesTheConfigAndTakesOverNightSkips() throws Exception {
        enable();
        byte[] bundled = getClass().getClassLoader().getResourceAsStream("config.yml").readAllBytes();
        // With no config present, enabling writes the bundled config.yml byte for byte.
        assertArrayEquals(bundled, Files.readAllBytes(server.resolve("plugins/TrueSleeping/config.yml")));

        World world = night("world", World.Environment.NORMAL);
        // 11000 ticks is the natural jump from 13000 to the morning at 24000; the plugin cancels
        // it.
        TimeSkipEvent skip = new TimeSkipEvent(world, TimeSkipEvent.SkipReason.NIGHT_SKIP, 11000);
        Bukkit.getPluginManager().callEvent(skip);
        assertTrue(skip.isCancelled());
    }

    @Test
    void olderServerDisablesThePlugin() throws Exception {
        Bukkit.setBukkitVersion("1.20.2-R0.1-SNAPSHOT");
        enable();
        assertFalse(plugin.isEnabled());
        assertTrue(log.stream().anyMatch(entry -> entry.getLevel() == Level.SEVERE
                && entry.getMessage().equals("True Sleeping requires Minecraft 1.20.3 or newer.")));
        assertTrue(metricsThreads().isEmpty());
    }

    @Test
    void metricsStartWithANewBStatsConfigAndStopOnDisable() throws Exception {
        enable();
        String config = Files.readString(server.resolve("plugins/bStats/config.yml"));
        assertTrue(config.contains("enabled: true"));
        Matcher uuid = Pattern.compile("serverUuid: (\\S+)").matcher(config);
        assertTrue(uuid.find());
        UUID.fromString(uuid.group(1));
        List<Thread> threads = metricsThreads();
        assertEquals(1, threads.size());

        Bukkit.getPluginManager().disablePlugin(plugin);
        threads.get(0).join(2000);
        assertFalse(threads.get(0).isAlive());
    }

    @Test
    void disabledMetricsLeaveTheirConfigAndStartNoThread() throws Exception {
        Path bStats = Files.createDirectories(server.resolve("plugins/bStats")).resolve("config.yml");
        String config = "enabled: false\nserverUuid: 4e1f5c3a-0000-4000-8000-000000000001\n";
        Files.writeString(bStats, config);
        enable();
        assertTrue(plugin.isEnabled());
        assertEquals(config, Files.readString(bStats));
        assertTrue(metricsThreads().isEmpty());
    }

    @Test
    void unwritableBStatsFolderStillEnables() throws Exception {
        Files.createDirectories(server.resolve("plugins"));
        // A regular file where the bStats folder belongs; the test expects the plugin to stay
        // enabled and a WARNING record, like the one BStatsReporter.start logs when the client
        // fails.
        Files.writeString(server.resolve("plugins/bStats"), "a file where the folder belongs");
        enable();
        assertTrue(plugin.isEnabled());
        assertTrue(metricsThreads().isEmpty());
        assertTrue(log.stream().anyMatch(entry -> entry.getLevel() == Level.WARNING));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void nightIsSprintedToMorning(boolean tickManagerApi) throws Exception {
        Bukkit.setServerTickManagerAvailable(tickManagerApi);
        enable();
        World world = night("world", World.Environment.NORMAL);
        Bukkit.tick();
        Bukkit.setServerTickManagerAvailable(true);
        // The first tick only adds one to 13000, as the plugin cancelled the jump to morning and
        // started a sprint.
        assertEquals(13001, world.getFullTime());
        assertTrue(Bukkit.getServerTickManager().isSprinting());
        // A later natural skip of 24000 - 13001 = 10999 ticks is cancelled too while the sprint
        // runs.
        TimeSkipEvent later = new TimeSkipEvent(world, TimeSkipEvent.SkipReason.NIGHT_SKIP, 10999);
        Bukkit.getPluginManager().callEvent(later);
        assertTrue(later.isCancelled());

        // 12000 ticks cover the 10999 left; sprinted ticks run unpaced.
        assertTrue(Bukkit.runUntil(() -> awake(world), 12000));
        assertTrue(world.getFullTime() >= 24000);
        assertFalse(Bukkit.getServerTickManager().isSprinting());
        assertTrue(logged("Sleep acceleration started."));
        assertTrue(logged("Sleep acceleration stopped (finished; ~"));
    }

    @Test
    void nightPastTheLimitIsSkippedAtOnce() throws Exception {
        enableWith("enabled-worlds: [world]\nmax-sleep-seconds: 1\n");
        World world = night("world", World.Environment.NORMAL);
        // 24,000,000,000 ticks cannot be sprinted within the 1 second limit set above, so the log
        // must report the rest skipped.
        long amount = 24000L * 1_000_000;
        Bukkit.getPluginManager().callEvent(new TimeSkipEvent(world, TimeSkipEvent.SkipReason.NIGHT_SKIP, amount));

        long started = System.nanoTime();
        // No tick cap; the loop ends when the players wake or after 5e9 nanoseconds, five seconds
        // of wall-clock time.
        Bukkit.runUntil(() -> awake(world) || System.nanoTime() - started > 5e9, Integer.MAX_VALUE);
        assertTrue(awake(world));
        assertTrue(world.getFullTime() >= 13000 + amount);
        assertTrue(log.stream().anyMatch(entry -> entry.getMessage().matches(".*; skipped \\d+ remaining ticks at the 1s limit\\)\\.")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"world not enabled", "nether", "daylight cycle off", "player awake elsewhere", "command skip"})
    void instantSkipIsLeftAlone(String situation) throws Exception {
        enable();
        // Each situation changes one thing from a sprinted night: an unlisted world, a nether
        // world, a stopped daylight cycle, an awake player in another world, or a skip by command.
        World world = night(situation.equals("world not enabled") ? "other" : "world",
                situation.equals("nether") ? World.Environment.NETHER : World.Environment.NORMAL);
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, !situation.equals("daylight cycle off"));
        if (situation.equals("player awake elsewhere")) {
            Bukkit.addPlayer(Bukkit.createWorld("world_nether", World.Environment.NETHER));
        }
        if (situation.equals("command skip")) {
            TimeSkipEvent skip = new TimeSkipEvent(world, TimeSkipEvent.SkipReason.COMMAND, 1000);
            Bukkit.getPluginManager().callEvent(skip);
            assertFalse(skip.isCancelled());
            return;
        }
        Bukkit.tick();
        assertEquals(24000, world.getFullTime());
        assertTrue(awake(world));
        assertFalse(logged("Sleep acceleration started."));
    }

    @ParameterizedTest
    @CsvSource({"sleepers get up, finished", "player awake elsewhere, finished",
            "tick manager frozen, tick control changed externally", "world unloads, world unloaded",
            "plugin disabled, plugin disabled"})
    void sessionEnds(String situation, String reason) throws Exception {
        enable();
        World world = night("world", World.Environment.NORMAL);
        Bukkit.tick();
        assertTrue(Bukkit.getServerTickManager().isSprinting());
        switch (situation) {
            case "sleepers get up" -> world.getPlayers().forEach(player -> player.setSleeping(false));
            case "player awake elsewhere" -> Bukkit.addPlayer(Bukkit.createWorld("world_nether", World.Environment.NETHER));
            case "tick manager frozen" -> Bukkit.getServerTickManager().setFrozen(true);
            case "world unloads" -> Bukkit.unloadWorld(world, false);
            default -> Bukkit.getPluginManager().disablePlugin(plugin);
        }
        Bukkit.tick();
        assertFalse(Bukkit.getServerTickManager().isSprinting());
        assertTrue(logged("Sleep acceleration stopped (" + reason + ";"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void weatherIsKeptThroughTheSkipOnlyWhenPreserved(boolean preserve) throws Exception {
        enableWith("enabled-worlds: [world]\npreserve-weather: " + preserve + "\n");
        World world = night("world", World.Environment.NORMAL);
        world.setStorm(true);
        world.setThundering(true);
        assertTrue(Bukkit.runUntil(() -> awake(world), 12000));
        assertTrue(world.getFullTime() >= 24000);
        assertEquals(preserve, world.hasStorm());
        assertEquals(preserve, world.isThundering());
    }

    private void enableWith(String yaml) throws Exception {
        Files.createDirectories(server.resolve("plugins/TrueSleeping"));
        // Written before enabling, so the plugin finds this file instead of writing the bundled
        // one.
        Files.writeString(server.resolve("plugins/TrueSleeping/config.yml"), yaml);
        enable();
    }

    private void enable() throws ReflectiveOperationException {
        // Kept in the field so stopServer can disable it.
        plugin = Bukkit.loadPlugin(server.toFile());
    }

    private boolean logged(String start) {
        return log.stream().anyMatch(entry -> entry.getMessage().startsWith(start));
    }

    /** A world at full time 13000 with two players in bed. */
    private static World night(String name, World.Environment environment) {
        World world = Bukkit.createWorld(name, environment);
        world.setFullTime(13000);
        Bukkit.addPlayer(world).setSleeping(true);
        Bukkit.addPlayer(world).setSleeping(true);
        return world;
    }

    private static boolean awake(World world) {
        return world.getPlayers().stream().noneMatch(Player::isSleeping);
    }

    private static List<Thread> metricsThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("TrueSleeping-bStats") && thread.isAlive()).toList();
    }
}
