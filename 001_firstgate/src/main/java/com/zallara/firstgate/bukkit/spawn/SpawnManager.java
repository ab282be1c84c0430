/*
 * Stores the tutorial and main spawn locations under "spawns.tutorial" and "spawns.main" in the
 * plugin config, and writes the config to disk on every set. Teleports read those sections back
 * through LocationUtil. When a section cannot be loaded, the code falls back to another location
 * and notifies admins.
 */
package com.zallara.firstgate.bukkit.spawn;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;
import com.zallara.firstgate.bukkit.util.LocationUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class SpawnManager {
    private final FirstGateBukkitPlugin plugin;

    public SpawnManager(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The config is saved immediately, so the location is on disk before the method returns.
     */
    public void setTutorialSpawn(Location location) {
        LocationUtil.saveLocation(plugin.getConfig(), "spawns.tutorial", location);
        plugin.saveConfig();
    }

    public void setMainSpawn(Location location) {
        LocationUtil.saveLocation(plugin.getConfig(), "spawns.main", location);
        plugin.saveConfig();
    }

    public boolean teleportToTutorial(Player player) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("spawns.tutorial");
        // With no tutorial section at all, the player is not moved and false is returned.
        if (section == null) {
            plugin.notifyAdmins("Tutorial spawn is not set.");
            return false;
        }

        Location tutorialSpawn = LocationUtil.loadLocation(section);
        // A null from loadLocation means the section exists but did not resolve. The player goes
        // to their current world's spawn, and true is returned whatever that teleport yields.
        if (tutorialSpawn == null) {
            plugin.notifyAdmins("Tutorial spawn is missing a valid world. Falling back to current world spawn.");
            player.teleport(player.getWorld().getSpawnLocation());
            return true;
        }

        return player.teleport(tutorialSpawn);
    }

    public boolean teleportToMainSpawn(Player player) {
        return player.teleport(getMainSpawn(player));
    }

    /**
     * The fallback chain runs: configured main spawn, then the player's world spawn, then the
     * first loaded world's spawn, then the player's own location. Admins are only notified when
     * the section exists but fails to load, not when it is absent.
     */
    public Location getMainSpawn(Player player) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("spawns.main");
        if (section != null) {
            Location mainSpawn = LocationUtil.loadLocation(section);
            if (mainSpawn != null) {
                return mainSpawn;
            }
            plugin.notifyAdmins("Main spawn world is missing. Falling back to default world spawn.");
        }
        World world = player.getWorld();
        if (world != null) {
            return world.getSpawnLocation();
        }
        if (!Bukkit.getWorlds().isEmpty()) {
            return Bukkit.getWorlds().get(0).getSpawnLocation();
        }
        return player.getLocation();
    }
}
