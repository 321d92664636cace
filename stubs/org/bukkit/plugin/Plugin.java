// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit.plugin;

public interface Plugin {
    boolean isEnabled();
}
