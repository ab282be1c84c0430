// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A root section that is read from and written to text. */
public abstract class FileConfiguration extends MemorySection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private FileConfiguration defaults;

    public FileConfigurationOptions options() {
        return options;
    }

    /** The configuration the getters without a default fall back to. */
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        if (options.copyDefaults() && defaults != null) {
            copyMissing(defaults);
        }
        return dump();
    }

    protected abstract String dump();

    /** Throws java.io.FileNotFoundException when the file does not exist. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        // A missing file throws NoSuchFileException in this stub, not the FileNotFoundException
        // Bukkit gives.
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Replaces the whole content with the one in the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
