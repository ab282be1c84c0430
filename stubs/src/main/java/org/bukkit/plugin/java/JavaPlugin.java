// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.bukkit.PluginSetup;

/**
 * A plugin's main class extends this. Only the stand-in server creates it: the server, plugin.yml,
 * data folder, class loader and logger come from the setup the server prepared.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginSetup setup;
    private final File configFile;
    private FileConfiguration config;

    protected JavaPlugin() {
        this.setup = PluginSetup.current();
        if (setup == null) {
            throw new IllegalStateException("A JavaPlugin can only be created by the server that loads it.");
        }
        this.configFile = new File(setup.dataFolder(), "config.yml");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return setup.server();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return setup.description();
    }

    @Override
    public Logger getLogger() {
        return setup.logger();
    }

    public final File getDataFolder() {
        return setup.dataFolder();
    }

    /**
     * The name is passed on as given and the owning plugin is not checked. Bukkit lowercases the
     * name first, and returns null when the command belongs to another plugin.
     */
    public PluginCommand getCommand(String name) {
        return getServer().getPluginCommand(name);
    }

    /** A file from the plugin jar, or null when there is none. */
    public InputStream getResource(String filename) {
        URL url = setup.classLoader().getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException exception) {
            return null;
        }
    }

    /** Copies a file from the plugin jar into the data folder, keeping an existing one unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(getDataFolder(), resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (outFile.exists() && !replace) {
                getLogger().warning("Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, exception);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** config.yml from the data folder, with the jar's config.yml as its defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                loaded.setDefaults(defaults);
            }
        } catch (IOException | InvalidConfigurationException exception) {
            getLogger().log(Level.SEVERE, "Could not read the default config.yml", exception);
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }
}
