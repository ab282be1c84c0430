// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

/** A non-player entity at a location: a mob, or (as Arrow) a projectile with a shooter. */
class StandInEntity implements Entity {
    private final UUID uuid = UUID.randomUUID();
    private Location location;

    StandInEntity(Location location) {
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /**
     * Returns the stored object; Bukkit returns a copy.
     */
    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location target) {
        this.location = target;
        return true;
    }

    static final class Arrow extends StandInEntity implements Projectile {
        private final ProjectileSource shooter;

        Arrow(Location location, ProjectileSource shooter) {
            super(location);
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }
}
