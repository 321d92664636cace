/*
 * Plugin entry point. It checks the server version, loads settings, builds the sprint controller,
 * sleep engine and skip-reason reader, then registers itself as the listener. Night skips that
 * pass SleepEngine.canStart are cancelled and handed to the engine. The weather listeners then
 * keep rain or thunder from clearing while a weather guard is set. World unloads remove the world
 * from the engine.
 */
package dev.evrilor.truesleeping;

import dev.evrilor.truesleeping.metrics.BStatsReporter;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class TrueSleepingPlugin extends JavaPlugin implements Listener {
    private SleepEngine engine;
    private TimeSkipCompat timeSkipCompat;

    @Override
    public void onEnable() {
        // On an unsupported server, the plugin disables itself before creating anything. onDisable
        // checks engine for null because it is never set in that case.
        if (!VersionGate.isSupported()) {
            getLogger().severe("True Sleeping requires Minecraft 1.20.3 or newer.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Writes the bundled config only when none exists, so settings load from a file on first
        // run.
        saveDefaultConfig();
        Settings settings = Settings.load(getConfig());
        SprintController sprintController = new SprintController(getLogger());
        engine = new SleepEngine(this, settings, sprintController);
        timeSkipCompat = new TimeSkipCompat();
        Bukkit.getPluginManager().registerEvents(this, this);
        MetricsBootstrap.start(this);
        // Started after the listener and the first hook are registered.
        BStatsReporter.start(this);
    }

    @Override
    public void onDisable() {
        // Shut down before the engine stops its session.
        BStatsReporter.stop();
        if (engine != null) {
            engine.shutdown();
        }
        MetricsBootstrap.stop();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNightSkip(TimeSkipEvent event) {
        if (!timeSkipCompat.isNightSkip(event)) {
            return;
        }
        // While a world is already advancing, further skip attempts are cancelled so vanilla
        // cannot jump ahead. The weather guard is renewed for that tick.
        if (engine.isActive(event.getWorld())) {
            event.setCancelled(true);
            engine.guardWeatherReset(event.getWorld());
            return;
        }
        if (!engine.canStart(event.getWorld(), event.getSkipAmount())) {
            return;
        }

        // Cancel the instant skip; the engine advances time through tick sprinting instead.
        event.setCancelled(true);
        // The guard is set before start so weather clearing from this skip is caught in the same
        // tick.
        engine.guardWeatherReset(event.getWorld());
        engine.start(event.getWorld(), event.getSkipAmount());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onWeatherClear(WeatherChangeEvent event) {
        // Only a change to clear weather is blocked. Rain starting is left alone.
        if (!event.toWeatherState() && engine.shouldKeepWeather(event.getWorld())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onThunderClear(ThunderChangeEvent event) {
        if (!event.toThunderState() && engine.shouldKeepWeather(event.getWorld())) {
            event.setCancelled(true);
        }
    }

    /**
     * Not marked ignoreCancelled, so a cancelled unload still removes the world from the engine.
     */
    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        engine.removeWorld(event.getWorld());
    }
}
