// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit.event.world;

import org.bukkit.World;

public final class WorldUnloadEvent extends WorldEvent {
    public WorldUnloadEvent(World world) {
        super(world);
    }
}
