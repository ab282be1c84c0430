// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** A world with a name and a spawn point; dropped items are only printed. */
final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Location spawn;

    StandInWorld(StandInServer server, String name, double x, double y, double z) {
        this.server = server;
        this.name = name;
        this.spawn = new Location(this, x, y, z);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, spawn.getX(), spawn.getY(), spawn.getZ(), spawn.getYaw(), spawn.getPitch());
    }

    @Override
    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("[" + name + "] dropped " + item + " at " + StandInPlayer.coordinates(location));
    }
}
