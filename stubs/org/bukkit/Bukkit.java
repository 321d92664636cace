// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
// It plays one server: worlds, players, console commands, a scheduler, a tick manager and event
// dispatch, ticked by tick() or runUntil(); reset() starts a new one.
package org.bukkit;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Bukkit {
    private static final Pattern SPRINT_COMMAND = Pattern.compile("minecraft:tick sprint (\\d+)t");
    private static final ConsoleCommandSender CONSOLE = new ConsoleCommandSender() {
    };
    private static final List<Handler> handlers = new ArrayList<>();
    private static final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    private static final Map<String, ServerWorld> worlds = new LinkedHashMap<>();
    private static final TickManager tickManager = new TickManager();
    private static final PluginManager pluginManager = new Plugins();
    private static final BukkitScheduler scheduler = new BukkitScheduler() {
        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return schedule(task, 1, 0);
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            return schedule(task, delay, period);
        }
    };
    private static volatile long currentTick;
    private static boolean tickManagerAvailable = true;
    private static String bukkitVersion = "1.20.4-R0.1-SNAPSHOT";

    private Bukkit() {
    }

    /** Stand-in only: forgets every world, player, listener and task of the last server. */
    public static void reset() {
        handlers.clear();
        tasks.clear();
        worlds.clear();
        tickManager.frozen = false;
        tickManager.sprintTicks = 0;
        tickManagerAvailable = true;
        bukkitVersion = "1.20.4-R0.1-SNAPSHOT";
    }

    /** Stand-in only: loads the plugin that plugin.yml names and enables it. */
    public static JavaPlugin loadPlugin(File serverFolder) throws ReflectiveOperationException {
        JavaPlugin plugin = JavaPlugin.load(serverFolder);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Stand-in only: plays a server of another version. */
    public static void setBukkitVersion(String version) {
        bukkitVersion = version;
    }

    /** Stand-in only: false plays a server without the tick manager API. */
    public static void setServerTickManagerAvailable(boolean available) {
        tickManagerAvailable = available;
    }

    /** Stand-in only: a new world at full time 0, in clear weather. */
    public static World createWorld(String name, World.Environment environment) {
        ServerWorld world = new ServerWorld(name, environment);
        worlds.put(name, world);
        return world;
    }

    /** Stand-in only: a player who joins the given world, awake and in survival. */
    public static Player addPlayer(World world) {
        return ((ServerWorld) world).addPlayer();
    }

    public static boolean unloadWorld(World world, boolean save) {
        WorldUnloadEvent event = new WorldUnloadEvent(world);
        pluginManager.callEvent(event);
        // Unloads a world with players in it, unlike Bukkit, which refuses and returns false.
        return !event.isCancelled() && worlds.remove(world.getName()) != null;
    }

    /** Stand-in only: one server tick; due tasks run first, then each world that is not frozen. */
    public static void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (!task.cancelled && task.nextTick <= currentTick) {
                task.runnable.run();
                task.nextTick += task.period;
                task.cancelled |= task.period <= 0;
            }
            if (task.cancelled) {
                tasks.remove(task);
            }
        }
        if (!tickManager.frozen) {
            List.copyOf(worlds.values()).forEach(ServerWorld::tick);
        }
        if (tickManager.sprintTicks > 0) {
            tickManager.sprintTicks--;
        }
    }

    /** Stand-in only: ticks until done holds or maxTicks ran, 20 a second or unpaced while sprinting. */
    public static boolean runUntil(BooleanSupplier done, int maxTicks) throws InterruptedException {
        for (int ticks = 0; ticks < maxTicks; ticks++) {
            if (done.getAsBoolean()) {
                return true;
            }
            long started = System.nanoTime();
            tick();
            if (!tickManager.isSprinting()) {
                Thread.sleep(Math.max(0, 50 - (System.nanoTime() - started) / 1_000_000));
            }
        }
        return done.getAsBoolean();
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static ServerTickManager getServerTickManager() {
        return tickManagerAvailable ? tickManager : null;
    }

    public static Collection<Player> getOnlinePlayers() {
        return worlds.values().stream().flatMap(world -> world.getPlayers().stream()).toList();
    }

    public static boolean getOnlineMode() {
        // Always true in this stub, unlike Bukkit, which reports the server's setting.
        return true;
    }

    public static String getName() {
        return "Stand-in";
    }

    public static String getVersion() {
        return "stand-in (MC: " + bukkitVersion.split("-")[0] + ")";
    }

    public static String getBukkitVersion() {
        return bukkitVersion;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return CONSOLE;
    }

    /** Knows the vanilla tick sprint commands, on the same sprint as the tick manager. */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        Matcher sprint = SPRINT_COMMAND.matcher(commandLine);
        if (sprint.matches()) {
            tickManager.requestGameToSprint(Integer.parseInt(sprint.group(1)));
        } else if (commandLine.equals("minecraft:tick sprint stop")) {
            tickManager.stopSprinting();
        } else {
            // Every other command is refused here, unlike a server, which would run any command it
            // knows.
            return false;
        }
        return true;
    }

    private static BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    private static final class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    private static final class Plugins implements PluginManager {
        @Override
        public void registerEvents(Listener listener, Plugin plugin) {
            for (Method method : listener.getClass().getMethods()) {
                EventHandler settings = method.getAnnotation(EventHandler.class);
                if (settings != null) {
                    handlers.add(new Handler(plugin, listener, method, settings));
                }
            }
            handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
        }

        @Override
        public void enablePlugin(Plugin plugin) {
            ((JavaPlugin) plugin).setEnabled(true);
        }

        /** Also drops the plugin's listeners, as a server does. */
        @Override
        public void disablePlugin(Plugin plugin) {
            ((JavaPlugin) plugin).setEnabled(false);
            // Scheduled tasks keep running here, unlike Bukkit, which also cancels the plugin's
            // tasks on disable.
            handlers.removeIf(handler -> handler.plugin() == plugin);
        }

        /** Runs the handlers for the event in priority order; ignoreCancelled ones skip a cancelled event. */
        @Override
        public void callEvent(WorldEvent event) {
            for (Handler handler : List.copyOf(handlers)) {
                if (!handler.method().getParameterTypes()[0].isInstance(event)
                        || (handler.settings().ignoreCancelled() && event.isCancelled())) {
                    continue;
                }
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    // Throws here, unlike Bukkit, which logs an exception from a handler and goes
                    // on with the others.
                    throw new IllegalStateException("Event handler failed: " + handler.method(), exception);
                }
            }
        }
    }

    private static final class TickManager implements ServerTickManager {
        boolean frozen;
        int sprintTicks;

        @Override
        public boolean isRunningNormally() {
            return !frozen && sprintTicks == 0;
        }

        @Override
        public boolean isFrozen() {
            return frozen;
        }

        @Override
        public void setFrozen(boolean frozen) {
            this.frozen = frozen;
        }

        @Override
        public boolean isSprinting() {
            return sprintTicks > 0;
        }

        /** This server takes no step requests, so it never steps. */
        @Override
        public boolean isStepping() {
            return false;
        }

        @Override
        public void requestGameToSprint(int ticks) {
            sprintTicks = ticks;
        }

        @Override
        public void stopSprinting() {
            sprintTicks = 0;
        }
    }
}
