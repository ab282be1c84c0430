/*
 * On join, this loads or creates the player's profile and refreshes its timestamps, name and
 * first-platform field, then picks an onboarding path. Unfinished players with firstgate.bypass go
 * to the bypass handler. If onboarding is disabled, the player only gets an optional returning
 * message. Other unfinished players get protection, a first-join welcome, a delayed tutorial
 * teleport and a delayed rules menu. Each path saves all player data, except that unfinished
 * bypass players are handed to handleBypass instead. On quit, the last-seen time is updated and
 * everything is saved.
 */
package com.zallara.firstgate.bukkit.listener;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;
import com.zallara.firstgate.bukkit.data.PlayerProfile;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class JoinListener implements Listener {
  private final FirstGateBukkitPlugin plugin;

  public JoinListener(FirstGateBukkitPlugin plugin) {
    this.plugin = plugin;
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    // This is checked before getOrCreateProfile, which would otherwise make every player look
    // existing; false means this is the first join.
    boolean existing = plugin.getPlayerDataManager().hasProfile(player.getUniqueId());
    PlayerProfile profile = plugin.getPlayerDataManager().getOrCreateProfile(player.getUniqueId(), player.getName());
    boolean changed = !existing;

    String previousName = profile.getLastKnownName();
    // The comparison ignores case, so a capitalization-only change does not count as a rename.
    if (previousName != null && !previousName.isBlank() && !previousName.equalsIgnoreCase(player.getName())) {
      if (plugin.getConfigManager().getBoolean("onboarding.reset-on-name-change", false)) {
        plugin.getOnboardingService().resetProfile(profile, false);
      }
      changed = true;
    }

    // A zero or negative value means the first-join time was never recorded.
    if (profile.getFirstJoin() <= 0L) {
      profile.setFirstJoin(System.currentTimeMillis());
      changed = true;
    }
    if (profile.getFirstPlatformSeen() == null || profile.getFirstPlatformSeen().isBlank()) {
      profile.setFirstPlatformSeen("Bukkit");
      changed = true;
    }
    profile.setLastSeen(System.currentTimeMillis());
    profile.setLastKnownName(player.getName());
    changed = true;

    if (player.hasPermission("firstgate.bypass")) {
      if (!profile.isCompleted()) {
        plugin.getOnboardingService().handleBypass(profile);
      } else if (changed) {
        plugin.getPlayerDataManager().saveAll();
      }
      return;
    }

    if (!plugin.getConfigManager().getBoolean("onboarding.enabled", true)) {
      if (plugin.getConfigManager().getBoolean("messages.returning-player-enabled", false)) {
        plugin.getMessageUtil().send(player, "messages.returning-player-message", Map.of("player", player.getName()));
      }
      if (changed) {
        plugin.getPlayerDataManager().saveAll();
      }
      return;
    }

    if (!profile.isCompleted()) {
      // A player who is still protected keeps the current protection instead of having protect
      // called again with a new duration.
      if (plugin.getConfigManager().getBoolean("protection.enabled", true) && !plugin.getProtectionManager().isProtected(player)) {
        plugin.getProtectionManager().protect(player, plugin.getConfigManager().getProtectionDuration());
        changed = true;
      }

      // Only players joining for the first time are teleported.
      boolean teleportToTutorial = !existing && plugin.getConfigManager().getBoolean("onboarding.teleport-to-tutorial-on-first-join", true);
      if (!existing) {
        plugin.getMessageUtil().sendTitle(
          player,
          plugin.getConfigManager().getString("messages.first-join-title", ""),
          plugin.getConfigManager().getString("messages.first-join-subtitle", ""),
          Map.of("player", player.getName())
        );
        plugin.getMessageUtil().send(player, "messages.first-join-welcome", Map.of("player", player.getName()));
        plugin.getMessageUtil().playSound(player, plugin.getConfigManager().getString("messages.first-join-sound", ""));
      }

      if (teleportToTutorial) {
        // The task runs 20 ticks later and rechecks that the player is online and unfinished,
        // since either can change during the wait.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
          if (player.isOnline() && !profile.isCompleted()) {
            plugin.getSpawnManager().teleportToTutorial(player);
          }
        }, 20L);
      }

      if (plugin.getConfigManager().getBoolean("onboarding.require-rules-acceptance", true)
        && plugin.getConfigManager().getBoolean("rules.gui-enabled", true)
        && !profile.isRulesAccepted()) {
        // When a teleport is scheduled at 20 ticks, the menu waits 40 so it opens after the
        // teleport; otherwise it waits 20.
        long delay = teleportToTutorial ? 40L : 20L;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
          // This rechecks acceptance so a player who accepted during the delay is not shown the
          // menu again.
          if (player.isOnline() && !profile.isRulesAccepted()) {
            plugin.getRulesGui().open(player);
          }
        }, delay);
      }
    } else if (plugin.getConfigManager().getBoolean("messages.returning-player-enabled", false)) {
      plugin.getMessageUtil().send(player, "messages.returning-player-message", Map.of("player", player.getName()));
    }

    if (changed) {
      plugin.getPlayerDataManager().saveAll();
    }
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    // The profile may be absent, but the save runs either way.
    PlayerProfile profile = plugin.getPlayerDataManager().getProfile(event.getPlayer().getUniqueId());
    if (profile != null) {
      profile.setLastSeen(System.currentTimeMillis());
    }
    plugin.getPlayerDataManager().saveAll();
  }
}
