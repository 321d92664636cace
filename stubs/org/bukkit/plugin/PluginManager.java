// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldEvent;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    /**
     * Takes only world events, unlike Bukkit's Event.
     */
    void callEvent(WorldEvent event);
}
