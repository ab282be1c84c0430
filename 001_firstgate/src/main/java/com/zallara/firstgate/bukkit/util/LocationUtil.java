package com.zallara.firstgate.bukkit.util;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A location is stored as a section with world, x, y, z, yaw and pitch.
 */
public final class LocationUtil {

    private LocationUtil() {
    }

    public static void saveLocation(ConfigurationSection config, String path, Location location) {
        // createSection replaces whatever was stored at the path, so keys from an earlier location
        // never survive.
        ConfigurationSection section = config.createSection(path);
        section.set("world", location.getWorld().getName());
        section.set("x", location.getX());
        section.set("y", location.getY());
        section.set("z", location.getZ());
        // Yaw and pitch are floats; they are widened to double here and cast back to float in
        // loadLocation.
        section.set("yaw", (double) location.getYaw());
        section.set("pitch", (double) location.getPitch());
    }

    /**
     * Returns null when the world is not named or not loaded.
     */
    public static Location loadLocation(ConfigurationSection section) {
        String worldName = section.getString("world");
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }
        // Absent coordinate keys read as 0.0 through getDouble's default.
        return new Location(world, section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
            (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }
}
