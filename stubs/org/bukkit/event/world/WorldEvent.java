// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit.event.world;

import org.bukkit.World;

/** Every event here concerns one world and can be cancelled. */
public abstract class WorldEvent {
    private final World world;
    private boolean cancelled;

    protected WorldEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    /**
     * In Bukkit only Cancellable events have this.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
