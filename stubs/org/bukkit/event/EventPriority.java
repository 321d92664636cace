// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
