// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.world.WorldEvent;

public final class WeatherChangeEvent extends WorldEvent {
    private final boolean to;

    public WeatherChangeEvent(World world, boolean to) {
        super(world);
        this.to = to;
    }

    public boolean toWeatherState() {
        return to;
    }
}
