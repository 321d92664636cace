// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.event.world.WorldEvent;

/** A world of the stand-in server, with its clock, game rules, weather and players. */
final class ServerWorld implements World {
    private final UUID id = UUID.randomUUID();
    private final String name;
    private final Environment environment;
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>(
            Map.of(GameRule.DO_DAYLIGHT_CYCLE, true, GameRule.PLAYERS_SLEEPING_PERCENTAGE, 100));
    private final List<Player> players = new ArrayList<>();
    private long fullTime;
    private boolean storm;
    private boolean thundering;

    ServerWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    Player addPlayer() {
        Player player = new ServerPlayer();
        players.add(player);
        return player;
    }

    /**
     * Time moves on while the daylight cycle runs. Once enough players sleep, the night skip is
     * offered as an event; unless cancelled, time jumps to the next morning and sleepers wake. Rain
     * and thunder then clear, each unless its event is cancelled.
     */
    void tick() {
        if (getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)) {
            fullTime++;
        }
        // Night skip comes on the first tick enough players sleep, where the server waits until
        // sleepers are in deep sleep.
        if (!enoughPlayersSleep()) {
            return;
        }
        TimeSkipEvent skip = new TimeSkipEvent(this, TimeSkipEvent.SkipReason.NIGHT_SKIP, 24000 - fullTime % 24000);
        if (allowed(skip)) {
            fullTime += skip.getSkipAmount();
            players.stream().filter(Player::isSleeping).forEach(player -> player.wakeup(false));
        }
        if (storm && allowed(new WeatherChangeEvent(this, false))) {
            storm = false;
        }
        if (thundering && allowed(new ThunderChangeEvent(this, false))) {
            thundering = false;
        }
    }

    private boolean enoughPlayersSleep() {
        long counted = players.stream()
                .filter(player -> player.getGameMode() != GameMode.SPECTATOR && !player.isSleepingIgnored()).count();
        long sleeping = players.stream().filter(Player::isSleeping).count();
        return sleeping > 0 && sleeping * 100 >= counted * getGameRuleValue(GameRule.PLAYERS_SLEEPING_PERCENTAGE);
    }

    private static boolean allowed(WorldEvent event) {
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    @Override
    public UUID getUID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public long getFullTime() {
        return fullTime;
    }

    @Override
    public void setFullTime(long time) {
        fullTime = time;
    }

    @Override
    public List<Player> getPlayers() {
        return List.copyOf(players);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) gameRules.get(rule);
    }

    @Override
    public <T> void setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }
}
