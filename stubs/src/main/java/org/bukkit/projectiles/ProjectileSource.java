// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.projectiles;

/** Whatever can shoot a projectile. */
public interface ProjectileSource {
}
