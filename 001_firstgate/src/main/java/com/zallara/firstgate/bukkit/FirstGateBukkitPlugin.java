/*
 * Bootstraps the plugin and is the hub that every other component reaches through the getters.
 * onEnable writes the default config, builds each manager with a reference to this plugin, loads
 * player data, starts the protection tasks, wires commands and listeners, checks the config, and
 * finally starts the web server if it is enabled. onDisable stops the web server and protection
 * tasks, then saves all player data. The manager fields are the state shared by every component,
 * and they stay null until onEnable assigns them.
 */
package com.zallara.firstgate.bukkit;

import com.zallara.firstgate.bukkit.command.FirstGateCommand;
import com.zallara.firstgate.bukkit.command.FirstGateTabCompleter;
import com.zallara.firstgate.bukkit.config.ConfigManager;
import com.zallara.firstgate.bukkit.data.PlayerDataManager;
import com.zallara.firstgate.bukkit.gui.RulesGui;
import com.zallara.firstgate.bukkit.kit.StarterKitManager;
import com.zallara.firstgate.bukkit.listener.DamageListener;
import com.zallara.firstgate.bukkit.listener.GuiListener;
import com.zallara.firstgate.bukkit.listener.JoinListener;
import com.zallara.firstgate.bukkit.protection.ProtectionManager;
import com.zallara.firstgate.bukkit.service.OnboardingService;
import com.zallara.firstgate.bukkit.spawn.SpawnManager;
import com.zallara.firstgate.bukkit.util.AdminLogger;
import com.zallara.firstgate.bukkit.util.BackupManager;
import com.zallara.firstgate.bukkit.util.MessageUtil;
import com.zallara.firstgate.bukkit.web.WebAuthManager;
import com.zallara.firstgate.bukkit.web.WebConfigManager;
import com.zallara.firstgate.bukkit.web.WebServerManager;

import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class FirstGateBukkitPlugin extends JavaPlugin {
    /**
     * Each field is assigned once in onEnable and read through the getters below; before onEnable,
     * or after an early failure in it, a getter can return null.
     */
    private ConfigManager configManager;
    private PlayerDataManager playerDataManager;
    private MessageUtil messageUtil;
    private AdminLogger adminLogger;
    private BackupManager backupManager;
    private SpawnManager spawnManager;
    private StarterKitManager starterKitManager;
    private ProtectionManager protectionManager;
    private RulesGui rulesGui;
    private OnboardingService onboardingService;
    private WebConfigManager webConfigManager;
    private WebAuthManager webAuthManager;
    private WebServerManager webServerManager;

    @Override
    public void onEnable() {
        // Runs first so that config.yml exists on disk before ConfigManager reads config-version
        // and possibly backs the file up.
        saveDefaultConfig();

        // Construction order matters: a constructor that reaches another manager through a getter
        // only sees the managers assigned above it, and sees null for the rest.
        configManager = new ConfigManager(this);
        messageUtil = new MessageUtil(this);
        playerDataManager = new PlayerDataManager(this);
        adminLogger = new AdminLogger(this);
        backupManager = new BackupManager(this);
        spawnManager = new SpawnManager(this);
        starterKitManager = new StarterKitManager(this);
        protectionManager = new ProtectionManager(this);
        onboardingService = new OnboardingService(this);
        rulesGui = new RulesGui(this);
        webConfigManager = new WebConfigManager(this);
        webAuthManager = new WebAuthManager(this);
        webServerManager = new WebServerManager(this);

        // Player data is loaded before protection cleanup and tasks start, and before any command
        // or listener is registered, so no handler runs against data that has not been loaded.
        playerDataManager.load();
        protectionManager.clearExpiredProtection(false);
        protectionManager.startTasks();

        registerCommands();
        registerListeners();
        runConfigurationChecks();
        // The web server is started last, after commands, listeners and config checks are in
        // place.
        webServerManager.startIfEnabled();

        getLogger().info("FirstGate v" + getDescription().getVersion() + " enabled successfully.");
    }

    @Override
    public void onDisable() {
        // Each null check covers the case where onEnable threw before that field was assigned,
        // because the server still calls onDisable for a plugin being disabled.
        if (webServerManager != null) {
            webServerManager.stop();
        }
        if (protectionManager != null) {
            protectionManager.stopTasks();
        }
        if (playerDataManager != null) {
            // Saving comes after the web server and protection tasks have been stopped.
            playerDataManager.saveAll();
        }

        getLogger().info("FirstGate disabled cleanly.");
    }

    private void registerCommands() {
        // A single executor and tab completer serve both commands; they tell the commands apart by
        // name.
        FirstGateCommand commandHandler = new FirstGateCommand(this);
        FirstGateTabCompleter tabCompleter = new FirstGateTabCompleter(this);

        // getCommand returns null when the command is not declared in plugin.yml, so a missing
        // entry is logged as severe instead of throwing.
        PluginCommand firstGateCommand = getCommand("firstgate");
        if (firstGateCommand != null) {
            firstGateCommand.setExecutor(commandHandler);
            firstGateCommand.setTabCompleter(tabCompleter);
        } else {
            getLogger().severe("Command 'firstgate' is missing from plugin.yml.");
        }

        PluginCommand rulesCommand = getCommand("rules");
        if (rulesCommand != null) {
            rulesCommand.setExecutor(commandHandler);
            rulesCommand.setTabCompleter(tabCompleter);
        } else {
            getLogger().severe("Command 'rules' is missing from plugin.yml.");
        }
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new JoinListener(this), this);
        getServer().getPluginManager().registerEvents(new DamageListener(this), this);
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
    }

    /**
     * Always writes the message to the console as a warning, and also sends it, wrapped in a
     * yellow tag, to every online player who holds firstgate.notify.
     */
    public void notifyAdmins(String message) {
        getLogger().warning(message);
        for (Player player : getServer().getOnlinePlayers()) {
            if (player.hasPermission("firstgate.notify")) {
                messageUtil.sendText(player, "<yellow>" + message, true, Map.of());
            }
        }
    }

    /**
     * Public so it can be run again after a reload; it only logs warnings and changes nothing.
     * Each flag defaults to true, so a missing key counts as enabled. For example, a config with
     * no onboarding section and no spawns.tutorial section still produces the tutorial warning.
     */
    public void runConfigurationChecks() {
        if (getConfigManager().getBoolean("onboarding.teleport-to-tutorial-on-first-join", true)
                && getConfig().getConfigurationSection("spawns.tutorial") == null) {
            getLogger().warning("Tutorial teleport is enabled, but the tutorial spawn has not been set yet.");
        }
        if (getConfigManager().getBoolean("onboarding.require-rules-acceptance", true)
                && !getConfigManager().getBoolean("rules.gui-enabled", true)) {
            getLogger().warning("Rules acceptance is enabled while auto-opening the rules GUI is disabled.");
        }
        if (getConfigManager().getBoolean("starter-kit.enabled", true)
                && getConfig().getMapList("starter-kit.items").isEmpty()) {
            getLogger().warning("Starter kit is enabled, but no starter-kit items are configured.");
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public MessageUtil getMessageUtil() {
        return messageUtil;
    }

    public AdminLogger getAdminLogger() {
        return adminLogger;
    }

    public BackupManager getBackupManager() {
        return backupManager;
    }

    public SpawnManager getSpawnManager() {
        return spawnManager;
    }

    public StarterKitManager getStarterKitManager() {
        return starterKitManager;
    }

    public ProtectionManager getProtectionManager() {
        return protectionManager;
    }

    public RulesGui getRulesGui() {
        return rulesGui;
    }

    public OnboardingService getOnboardingService() {
        return onboardingService;
    }

    public WebConfigManager getWebConfigManager() {
        return webConfigManager;
    }

    public WebAuthManager getWebAuthManager() {
        return webAuthManager;
    }

    public WebServerManager getWebServerManager() {
        return webServerManager;
    }
}
