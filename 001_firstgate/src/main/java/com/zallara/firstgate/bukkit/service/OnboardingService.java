/*
 * Runs a player's onboarding steps in order: rules acceptance, an optional starter kit, a teleport
 * to the main spawn, and completion. Config booleans gate each step except rules acceptance.
 * markCompleted is shared by the acceptance and bypass paths and records the first completion time
 * only once. resetProfile rewinds the flags and can restart protection. Only handleRulesAcceptance
 * and handleBypass save; markCompleted and resetProfile leave saving to their caller.
 */
package com.zallara.firstgate.bukkit.service;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;
import com.zallara.firstgate.bukkit.data.PlayerProfile;

import java.time.Duration;
import java.util.Map;

import org.bukkit.entity.Player;

public final class OnboardingService {
    private final FirstGateBukkitPlugin plugin;

    public OnboardingService(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
    }

    public void handleRulesAcceptance(Player player) {
        // A missing profile is created here, so acceptance works even for a player with no stored
        // data.
        PlayerProfile profile = plugin.getPlayerDataManager().getOrCreateProfile(player.getUniqueId(), player.getName());
        boolean alreadyAccepted = profile.isRulesAccepted();
        // Both flags are read before anything changes, so later checks can tell a first-time
        // transition from a repeat.
        boolean wasCompleted = profile.isCompleted();

        if (!alreadyAccepted) {
            profile.setRulesAccepted(true);
            plugin.getMessageUtil().send(player, "messages.rules-accepted");
            plugin.getMessageUtil().sendTitle(player,
                plugin.getConfigManager().getString("messages.rules-accepted-title", ""),
                plugin.getConfigManager().getString("messages.rules-accepted-subtitle", ""),
                Map.of("player", player.getName()));
            plugin.getMessageUtil().playSound(player, plugin.getConfigManager().getString("messages.rules-accepted-sound", ""));
        } else {
            plugin.getMessageUtil().send(player, "messages.already-accepted");
        }

        // The kit is skipped once the profile's starter-kit-received flag is true, and the message
        // depends on giveStarterKit reporting success.
        if (plugin.getConfigManager().getBoolean("onboarding.give-starter-kit-after-rules", true)
            && plugin.getStarterKitManager().isEnabled()
            && !profile.isStarterKitReceived()) {
            boolean given = plugin.getStarterKitManager().giveStarterKit(player, profile);
            if (given) {
                plugin.getMessageUtil().send(player, "messages.starter-kit-given");
            }
        }

        if (plugin.getConfigManager().getBoolean("onboarding.teleport-to-main-spawn-after-accept", true)) {
            plugin.getSpawnManager().teleportToMainSpawn(player);
        }

        if (plugin.getConfigManager().getBoolean("onboarding.complete-after-rules-accepted", true)) {
            markCompleted(profile, true);
            // The completion message is sent only on the false-to-true transition, so accepting
            // again does not repeat it.
            if (!wasCompleted && profile.isCompleted()) {
                plugin.getMessageUtil().send(player, "messages.onboarding-complete");
            }
        }

        // A single save covers every change made above.
        plugin.getPlayerDataManager().saveAll();
    }

    public void markCompleted(PlayerProfile profile, boolean acceptRules) {
        if (acceptRules) {
            profile.setRulesAccepted(true);
        }
        profile.setCompleted(true);
        // A value of 0 or below means unset, so repeated completions keep the original timestamp.
        if (profile.getCompletedAt() <= 0L) {
            profile.setCompletedAt(System.currentTimeMillis());
        }
        // This defaults to false, so protection normally keeps running after onboarding completes.
        if (plugin.getConfigManager().getBoolean("protection.end-when-onboarding-complete", false)) {
            profile.setProtectedUntil(0L);
        }
    }

    public void handleBypass(PlayerProfile profile) {
        markCompleted(profile, true);
        plugin.getPlayerDataManager().saveAll();
    }

    /**
     * The caller must save afterwards; this method only edits the profile in memory.
     */
    public void resetProfile(PlayerProfile profile, boolean reapplyProtection) {
        profile.setCompleted(false);
        profile.setRulesAccepted(false);
        profile.setStarterKitReceived(false);
        profile.setCompletedAt(0L);
        // The reset counter grows on every call, even when the profile was already in its initial
        // state.
        profile.incrementResetCount();
        profile.setUpdatedAt(System.currentTimeMillis());

        if (reapplyProtection && plugin.getConfigManager().getBoolean("protection.enabled", true)) {
            Duration duration = plugin.getConfigManager().getProtectionDuration();
            // This deadline uses the configured duration as-is, with no one-second minimum like
            // ProtectionManager.protect applies.
            profile.setProtectedUntil(System.currentTimeMillis() + duration.toMillis());
        } else {
            profile.setProtectedUntil(0L);
        }
    }
}
