// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit.event.world;

import org.bukkit.World;

public final class TimeSkipEvent extends WorldEvent {
    private final SkipReason reason;
    /**
     * Unlike Bukkit's, the skip amount cannot be changed.
     */
    private final long skipAmount;

    public TimeSkipEvent(World world, SkipReason reason, long skipAmount) {
        super(world);
        this.reason = reason;
        this.skipAmount = skipAmount;
    }

    public SkipReason getSkipReason() {
        return reason;
    }

    public long getSkipAmount() {
        return skipAmount;
    }

    public enum SkipReason {
        COMMAND, NIGHT_SKIP
    }
}
