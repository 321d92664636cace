/*
 * Runs accelerated nights. When a night skip is intercepted, start records a target full time and
 * a real-time deadline for the world. A single timer then runs every tick while SprintController
 * makes the server sprint. Each tick drops a world once its daylight cycle stops, its target is
 * reached, its sleep requirement fails or its deadline passes, jumping time to the target at the
 * deadline. When no worlds remain, the timer is cancelled, the sprint stopped and a summary
 * logged. Weather guards form a separate one-tick set read by the plugin's weather listeners.
 */
package dev.evrilor.truesleeping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

final class SleepEngine {
    private final JavaPlugin plugin;
    private final Settings settings;
    private final SprintController sprintController;
    /**
     * Worlds currently being advanced, keyed by world UID so that a world object is never needed
     * to look one up.
     */
    private final Map<UUID, SleepState> activeWorlds = new HashMap<>();
    /**
     * UIDs of worlds whose weather must not clear during the current tick.
     */
    private final Set<UUID> weatherGuards = new HashSet<>();
    /**
     * Non-null exactly while a session's timer is scheduled. All active worlds share this one
     * timer.
     */
    private BukkitTask task;
    /**
     * The session start time and the counters below only feed the log line written by stop.
     */
    private long sessionStartedNanos;
    private long processedTicks;
    private long skippedAtDeadline;
    private long sprintRequests;

    SleepEngine(JavaPlugin plugin, Settings settings, SprintController sprintController) {
        this.plugin = plugin;
        this.settings = settings;
        this.sprintController = sprintController;
    }

    /**
     * A positive skip amount is required. In safe multiplayer mode every relevant online player in
     * any world must be asleep. The sprint controller must also be free to take over.
     */
    boolean canStart(World world, long skipAmount) {
        if (skipAmount <= 0 || !settings.isWorldEnabled(world) || !SleepRules.daylightCycleRuns(world)) {
            return false;
        }
        if (settings.safeMultiplayerMode && !SleepRules.everyRelevantPlayerIsSleeping()) {
            return false;
        }
        return sprintController.canTakeControl();
    }

    void start(World world, long skipAmount) {
        UUID id = world.getUID();
        // A world already being advanced keeps its original target and deadline.
        if (activeWorlds.containsKey(id)) {
            return;
        }
        long now = System.nanoTime();
        // The deadline is a nanoTime value. With maxSleepSeconds at 10, it is now plus
        // 10,000,000,000 ns.
        long limit = now + (long) (settings.maxSleepSeconds * 1_000_000_000D);
        activeWorlds.put(id,
                new SleepState(world, world.getFullTime() + skipAmount, limit));

        // A later world joins the running session. Its remaining ticks are covered by the next
        // sprint request made from tick.
        if (task != null) {
            return;
        }
        sessionStartedNanos = now;
        processedTicks = 0;
        skippedAtDeadline = 0;
        sprintRequests = 0;
        // Fires on the next server tick and then every tick until stop cancels it.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1, 1);
        requestSprint();
        if (settings.logSessions) {
            plugin.getLogger().info("Sleep acceleration started.");
        }
    }

    void shutdown() {
        if (task != null) {
            stop("plugin disabled");
        }
    }

    boolean isActive(World world) {
        return activeWorlds.containsKey(world.getUID());
    }

    void removeWorld(World world) {
        activeWorlds.remove(world.getUID());
        weatherGuards.remove(world.getUID());
        // Unloading the last active world ends the whole session.
        if (task != null && activeWorlds.isEmpty()) {
            stop("world unloaded");
        }
    }

    /**
     * Protects the world's weather for the rest of this tick only. The scheduled task removes the
     * guard on the next tick. A world already guarded does not schedule a second removal.
     */
    void guardWeatherReset(World world) {
        if (!settings.preserveWeather) {
            return;
        }
        UUID worldId = world.getUID();
        if (!weatherGuards.add(worldId)) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> weatherGuards.remove(worldId));
    }

    boolean shouldKeepWeather(World world) {
        return settings.preserveWeather && weatherGuards.contains(world.getUID());
    }

    /**
     * The checks run in a fixed order per world. A disabled daylight cycle or a failed sleep
     * requirement drops the world without waking anyone. Reaching the target or passing the
     * deadline wakes the sleepers.
     */
    private void tick() {
        processedTicks++;
        sprintController.tick();
        // A freeze or step started outside this class ends the session at once.
        if (!sprintController.canContinue()) {
            stop("tick control changed externally");
            return;
        }

        long now = System.nanoTime();
        var worlds = activeWorlds.values().iterator();
        while (worlds.hasNext()) {
            SleepState state = worlds.next();
            if (!SleepRules.daylightCycleRuns(state.world)) {
                worlds.remove();
                continue;
            }
            if (state.isFinished()) {
                wakePlayers(state.world);
                worlds.remove();
                continue;
            }
            if (!SleepRules.worldStillMeetsSleepRequirement(state.world)) {
                worlds.remove();
                continue;
            }
            if (now >= state.deadlineNanos) {
                long remaining = state.remainingTicks();
                // Example: a target of 24000 with full time at 20000 sets time to 24000 and adds
                // 4000 to skippedAtDeadline.
                if (remaining > 0) {
                    state.world.setFullTime(state.targetFullTime);
                    skippedAtDeadline += remaining;
                }
                wakePlayers(state.world);
                worlds.remove();
            }
        }

        // In safe multiplayer mode, one player waking anywhere cancels every remaining world.
        if (settings.safeMultiplayerMode && !activeWorlds.isEmpty() && !SleepRules.everyRelevantPlayerIsSleeping()) {
            activeWorlds.clear();
        }

        if (activeWorlds.isEmpty()) {
            stop("finished");
        } else if (!sprintController.isSprinting()) {
            requestSprint();
        }
    }

    /**
     * Sprints for the largest remaining tick count among active worlds, so one sprint covers them
     * all. The count is clamped to int because the controller takes an int.
     */
    private void requestSprint() {
        long longest = 0;
        for (SleepState state : activeWorlds.values()) {
            longest = Math.max(longest, state.remainingTicks());
        }
        if (longest <= 0) {
            return;
        }
        if (sprintController.startSprint((int) Math.min(Integer.MAX_VALUE, longest))) {
            sprintRequests++;
        }
    }

    /**
     * Clearing task before cancelling means any later call sees no running session.
     */
    private void stop(String reason) {
        BukkitTask stoppedTask = task;
        task = null;
        if (stoppedTask != null) {
            stoppedTask.cancel();
        }
        sprintController.stopSprint();
        activeWorlds.clear();
        weatherGuards.clear();
        if (settings.logSessions) {
            // The duration has a floor of 1 ms to avoid dividing by zero. Example: 2400 ticks over
            // 2.0 s logs about 1200 ticks/s.
            double durationSeconds = Math.max(0.001, (System.nanoTime() - sessionStartedNanos) / 1_000_000_000D);
            long ticksPerSecond = Math.round(processedTicks / durationSeconds);
            String timeout = skippedAtDeadline > 0
                    ? "; skipped " + skippedAtDeadline + " remaining ticks at the "
                            + formatSeconds(settings.maxSleepSeconds) + "s limit"
                    : "";
            plugin.getLogger().info("Sleep acceleration stopped (" + reason + "; ~" + ticksPerSecond
                    + " ticks/s; sprint requests " + sprintRequests + timeout + ").");
        }
        processedTicks = 0;
        skippedAtDeadline = 0;
        sprintRequests = 0;
    }

    /**
     * Wakes only players that are still in bed, without setting their spawn point.
     */
    private static void wakePlayers(World world) {
        for (Player player : world.getPlayers()) {
            if (player.isSleeping()) {
                try {
                    player.wakeup(false);
                } catch (IllegalStateException ignored) {
                    // The player may no longer be sleeping.
                }
            }
        }
    }

    /**
     * Whole values print without a decimal part. For example, 10.0 gives "10" and 2.5 gives "2.5".
     */
    private static String formatSeconds(double seconds) {
        return seconds == Math.rint(seconds) ? Integer.toString((int) seconds) : Double.toString(seconds);
    }
}
