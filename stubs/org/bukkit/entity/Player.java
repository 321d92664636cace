// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit.entity;

import org.bukkit.GameMode;

public interface Player {
    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean isSleeping();

    /** Stand-in only: puts the player in bed or gets them up. */
    void setSleeping(boolean sleeping);

    boolean isSleepingIgnored();

    void setSleepingIgnored(boolean ignored);

    /** Throws IllegalStateException when the player is not sleeping. */
    void wakeup(boolean setSpawnLocation);
}
