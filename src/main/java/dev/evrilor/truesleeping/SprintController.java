/*
 * Starts, stops and inspects tick sprinting. The constructor looks up Bukkit's server tick manager
 * reflectively. When that lookup fails, every method uses the vanilla tick command issued as the
 * console instead. Because the command offers no way to read state, fallbackTicksRemaining
 * estimates whether a command sprint is still running. tick decrements it once per server tick.
 * Reflective read failures are logged at FINE and answered permissively, so reading state never
 * aborts a session.
 */
package dev.evrilor.truesleeping;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

final class SprintController {
    private final Logger logger;
    /**
     * Null means the fallback path is in use. The Method fields are then not consulted by any
     * method.
     */
    private final Object tickManager;
    private final Method isRunningNormally;
    private final Method isFrozen;
    private final Method isSprinting;
    private final Method isStepping;
    private final Method requestSprint;
    private final Method stopSprint;
    /**
     * Ticks left in a sprint started by the tick command. It is 0 when none is believed to run.
     */
    private int fallbackTicksRemaining;

    SprintController(Logger logger) {
        this.logger = logger;

        Object manager = null;
        Method running = null;
        Method frozen = null;
        Method sprinting = null;
        Method stepping = null;
        Method request = null;
        Method stop = null;
        // Any missing class, missing method or failed call lands in the catch. It resets only
        // manager, and that alone selects the fallback.
        try {
            Class<?> managerType = Class.forName("org.bukkit.ServerTickManager");
            var getManager = Bukkit.class.getMethod("getServerTickManager");
            manager = getManager.invoke(null);
            running = managerType.getMethod("isRunningNormally");
            frozen = managerType.getMethod("isFrozen");
            sprinting = managerType.getMethod("isSprinting");
            stepping = managerType.getMethod("isStepping");
            request = managerType.getMethod("requestGameToSprint", int.class);
            stop = managerType.getMethod("stopSprinting");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Without the tick manager API the vanilla tick command is used instead.
            manager = null;
        }

        tickManager = manager;
        isRunningNormally = running;
        isFrozen = frozen;
        isSprinting = sprinting;
        isStepping = stepping;
        requestSprint = request;
        stopSprint = stop;
    }

    /**
     * Through the API, control is taken only when the server runs normally and is not frozen,
     * sprinting or stepping. On the fallback path it requires that no command sprint is still
     * counted.
     */
    boolean canTakeControl() {
        if (tickManager == null) {
            return fallbackTicksRemaining == 0;
        }
        try {
            return !(boolean) isFrozen.invoke(tickManager)
                    && !(boolean) isSprinting.invoke(tickManager)
                    && !(boolean) isStepping.invoke(tickManager)
                    && (boolean) isRunningNormally.invoke(tickManager);
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.FINE, "Could not read server tick state", unwrap(exception));
            return true;
        }
    }

    /**
     * Sprinting is allowed here because the session's own sprint is in progress. Only a freeze or
     * a step ends the session.
     */
    boolean canContinue() {
        if (tickManager == null) {
            return true;
        }
        try {
            return !(boolean) isFrozen.invoke(tickManager) && !(boolean) isStepping.invoke(tickManager);
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.FINE, "Could not read server tick state", unwrap(exception));
            return true;
        }
    }

    boolean isSprinting() {
        if (tickManager == null) {
            return fallbackTicksRemaining > 0;
        }
        try {
            return (boolean) isSprinting.invoke(tickManager);
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.FINE, "Could not read sprint state", unwrap(exception));
            return false;
        }
    }

    /**
     * Only the fallback counter changes. With the API present this does nothing.
     */
    void tick() {
        if (tickManager == null && fallbackTicksRemaining > 0) {
            fallbackTicksRemaining--;
        }
    }

    /**
     * Refuses when a sprint already runs, so an outside sprint is never replaced. If the API call
     * fails, it falls back to the command. For 4000 ticks, that command is "minecraft:tick sprint
     * 4000t".
     */
    boolean startSprint(int ticks) {
        if (ticks <= 0 || isSprinting()) {
            return false;
        }
        if (tickManager != null) {
            try {
                requestSprint.invoke(tickManager, ticks);
                return true;
            } catch (ReflectiveOperationException exception) {
                logger.log(Level.FINE, "Tick sprint API failed; using the vanilla command",
                        unwrap(exception));
            }
        }
        if (Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "minecraft:tick sprint " + ticks + "t")) {
            // Only a dispatched command starts the countdown, so a failed dispatch leaves no
            // phantom sprint.
            fallbackTicksRemaining = ticks;
            return true;
        }
        return false;
    }

    /**
     * The API path stops only a sprint that is running. The command path sends a stop only when a
     * command sprint is still counted. The fallback counter is zeroed either way.
     */
    void stopSprint() {
        if (tickManager != null) {
            try {
                if ((boolean) isSprinting.invoke(tickManager)) {
                    stopSprint.invoke(tickManager);
                }
                fallbackTicksRemaining = 0;
                return;
            } catch (ReflectiveOperationException exception) {
                logger.log(Level.FINE, "Could not stop tick sprint through the API", unwrap(exception));
            }
        }
        if (fallbackTicksRemaining > 0) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "minecraft:tick sprint stop");
            fallbackTicksRemaining = 0;
        }
    }

    /**
     * Reports the exception thrown inside the invoked method rather than its reflective wrapper,
     * when there is one.
     */
    private static Throwable unwrap(ReflectiveOperationException exception) {
        if (exception instanceof InvocationTargetException invocation && invocation.getCause() != null) {
            return invocation.getCause();
        }
        return exception;
    }
}
