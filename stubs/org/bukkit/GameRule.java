// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>();
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = new GameRule<>();

    private GameRule() {
    }
}
