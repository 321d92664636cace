// Example on the stand-in server (not part of the plugin jar): one night in "world", two players in
// bed, the server playing its part until morning.
package example;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NightExample {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        JavaPlugin plugin = Bukkit.loadPlugin(new File("target/server"));
        World world = Bukkit.createWorld("world", World.Environment.NORMAL);
        Bukkit.createWorld("world_nether", World.Environment.NETHER);
        world.setFullTime(13000);
        world.setStorm(true);
        List<Player> players = List.of(Bukkit.addPlayer(world), Bukkit.addPlayer(world));
        players.forEach(player -> player.setSleeping(true));

        System.out.println("Time before: " + world.getFullTime());
        long started = System.nanoTime();
        Bukkit.runUntil(() -> players.stream().noneMatch(Player::isSleeping), 24000);
        System.out.printf("Time after: %d, reached in %.2f s%n", world.getFullTime(), (System.nanoTime() - started) / 1e9);
        System.out.println("Players woke: " + players.stream().noneMatch(Player::isSleeping));
        System.out.println("Rain kept: " + world.hasStorm());
        Bukkit.getPluginManager().disablePlugin(plugin);
    }
}
