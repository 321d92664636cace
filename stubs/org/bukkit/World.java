// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface World {
    UUID getUID();

    String getName();

    Environment getEnvironment();

    long getFullTime();

    void setFullTime(long time);

    List<Player> getPlayers();

    <T> T getGameRuleValue(GameRule<T> rule);

    <T> void setGameRule(GameRule<T> rule, T value);

    boolean hasStorm();

    void setStorm(boolean storm);

    boolean isThundering();

    void setThundering(boolean thundering);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
