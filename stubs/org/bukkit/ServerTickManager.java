// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit;

public interface ServerTickManager {
    boolean isRunningNormally();

    boolean isFrozen();

    void setFrozen(boolean frozen);

    boolean isSprinting();

    boolean isStepping();

    void requestGameToSprint(int ticks);

    void stopSprinting();
}
