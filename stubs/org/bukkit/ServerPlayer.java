// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit;

import org.bukkit.entity.Player;

final class ServerPlayer implements Player {
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sleeping;
    private boolean sleepingIgnored;

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public boolean isSleeping() {
        return sleeping;
    }

    @Override
    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    @Override
    public boolean isSleepingIgnored() {
        return sleepingIgnored;
    }

    @Override
    public void setSleepingIgnored(boolean ignored) {
        sleepingIgnored = ignored;
    }

    /**
     * The setSpawnLocation argument is ignored in this stub; in Bukkit, true also sets the
     * player's spawn at the bed.
     */
    @Override
    public void wakeup(boolean setSpawnLocation) {
        if (!sleeping) {
            throw new IllegalStateException("Player is not sleeping");
        }
        sleeping = false;
    }
}
