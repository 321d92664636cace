/*
 * Stateless checks on game rules and player states that SleepEngine uses to decide whether a night
 * may start and whether it may continue. Spectators and players whose sleep is ignored never count
 * toward any check.
 */
package dev.evrilor.truesleeping;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class SleepRules {
    private SleepRules() {
    }

    /**
     * A missing rule value counts as the cycle running.
     */
    static boolean daylightCycleRuns(World world) {
        Boolean daylightCycle = world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE);
        return daylightCycle == null || daylightCycle;
    }

    static boolean worldStillMeetsSleepRequirement(World world) {
        int players = 0;
        int sleeping = 0;
        for (Player player : world.getPlayers()) {
            if (!isRelevant(player)) {
                continue;
            }
            players++;
            if (player.isSleeping()) {
                sleeping++;
            }
        }
        // With nobody counted or nobody asleep, the world fails even when the percentage rule is
        // 0.
        if (players == 0 || sleeping == 0) {
            return false;
        }
        Integer configuredPercentage = world.getGameRuleValue(GameRule.PLAYERS_SLEEPING_PERCENTAGE);
        int percentage = configuredPercentage == null ? 100 : configuredPercentage;
        // Example: 3 counted players at 50% need ceil(1.5) = 2 sleepers. A rule of 0 still needs
        // 1.
        int required = Math.max(1, (int) Math.ceil(players * percentage / 100.0));
        return sleeping >= required;
    }

    /**
     * Scans online players in every world, not one world. It returns true when no relevant player
     * is online.
     */
    static boolean everyRelevantPlayerIsSleeping() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isRelevant(player) && !player.isSleeping()) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRelevant(Player player) {
        return player.getGameMode() != GameMode.SPECTATOR && !player.isSleepingIgnored();
    }
}
