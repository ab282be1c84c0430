/*
 * Tracks each player's protection as an epoch-millisecond deadline in their PlayerProfile, where 0
 * means not protected. protect sets the deadline, and unprotect clears it. isProtected checks the
 * deadline lazily: the first time it sees a lapsed deadline it zeroes it and saves. startTasks
 * schedules a repeating tick that sweeps every profile for lapsed deadlines and notifies online
 * players. The tick then shows the remaining time on the action bar of each still-protected online
 * player. Every change to a deadline ends with saveAll on the player data manager.
 */
package com.zallara.firstgate.bukkit.protection;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;
import com.zallara.firstgate.bukkit.data.PlayerProfile;
import com.zallara.firstgate.bukkit.util.TimeUtil;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * The only mutable state is the handle of the repeating reminder timer, which is null while no
 * timer is scheduled.
 */
public final class ProtectionManager {
    private final FirstGateBukkitPlugin plugin;
    private BukkitTask reminderTask;

    public ProtectionManager(FirstGateBukkitPlugin plugin) {
        this.plugin = plugin;
    }

    public void startTasks() {
        // Cancelling first means calling startTasks again replaces the old timer instead of
        // running two timers side by side.
        stopTasks();
        // The config value is in seconds and the scheduler counts 20 ticks per second, so 30
        // seconds becomes 600 ticks, used as both the first delay and the period.
        long interval = plugin.getConfigManager().getReminderIntervalSeconds() * 20L;
        reminderTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickProtection, interval, interval);
    }

    public void stopTasks() {
        if (reminderTask != null) {
            reminderTask.cancel();
            reminderTask = null;
        }
    }

    public void protect(Player player, Duration duration) {
        protect(player.getUniqueId(), duration);
        // Only this Player overload sends a chat message; the UUID overload changes the deadline
        // silently.
        if (plugin.getConfigManager().getBoolean("protection.reminder-enabled", true)) {
            plugin.getMessageUtil().send(player, "messages.protected-message", Map.of("time", TimeUtil.formatDuration(duration)));
        }
    }

    public void protect(UUID uuid, Duration duration) {
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(uuid);
        // An unknown UUID is a no-op; unlike the onboarding flow, no profile is created here.
        if (profile == null) {
            return;
        }
        // The duration is clamped to at least one second, so a zero or negative Duration still
        // gives now + 1000 ms.
        profile.setProtectedUntil(System.currentTimeMillis() + Math.max(1000L, duration.toMillis()));
        plugin.getPlayerDataManager().saveAll();
    }

    public void unprotect(UUID uuid) {
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(uuid);
        if (profile == null) {
            return;
        }
        profile.setProtectedUntil(0L);
        plugin.getPlayerDataManager().saveAll();
    }

    public boolean isProtected(Player player) {
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(player.getUniqueId());
        if (profile == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // A deadline equal to now counts as expired, and 0 always counts as expired.
        if (profile.getProtectedUntil() <= now) {
            // Once the deadline is zeroed, later calls skip this block, so the expiry message and
            // save happen only once per expiry.
            if (profile.getProtectedUntil() != 0L) {
                profile.setProtectedUntil(0L);
                plugin.getPlayerDataManager().saveAll();
                plugin.getMessageUtil().send(player, "messages.protection-ended");
            }
            return false;
        }

        return true;
    }

    /**
     * This overload follows the same expiry logic as the Player overload but sends no message,
     * since it has no player to address.
     */
    public boolean isProtected(UUID uuid) {
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(uuid);
        if (profile == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (profile.getProtectedUntil() <= now) {
            if (profile.getProtectedUntil() != 0L) {
                profile.setProtectedUntil(0L);
                plugin.getPlayerDataManager().saveAll();
            }
            return false;
        }
        return true;
    }

    public long getRemainingMillis(UUID uuid) {
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(uuid);
        if (profile == null) {
            return 0L;
        }
        // This clamp keeps cleared or past deadlines from going negative; a deadline of 0 yields 0
        // rather than minus the current time.
        return Math.max(0L, profile.getProtectedUntil() - System.currentTimeMillis());
    }

    public void clearExpiredProtection(boolean notifyOnline) {
        long now = System.currentTimeMillis();
        boolean changed = false;

        for (PlayerProfile profile : plugin.getPlayerDataManager().getProfiles()) {
            // The > 0 test skips profiles that were never protected or were already cleared, so
            // each expiry is reported once.
            if (profile.getProtectedUntil() > 0L && profile.getProtectedUntil() <= now) {
                profile.setProtectedUntil(0L);
                if (notifyOnline) {
                    Player online = Bukkit.getPlayer(profile.getUuid());
                    if (online != null && online.isOnline()) {
                        plugin.getMessageUtil().send(online, "messages.protection-ended");
                    }
                }
                changed = true;
            }
        }

        // All changes are saved with one write after the loop instead of one write per profile.
        if (changed) {
            plugin.getPlayerDataManager().saveAll();
        }
    }

    private void tickProtection() {
        // Expired deadlines are cleared first, so the loop below only sees live ones.
        clearExpiredProtection(true);

        if (!plugin.getConfigManager().getBoolean("protection.reminder-enabled", true)) {
            return;
        }

        long now = System.currentTimeMillis();
        for (PlayerProfile profile : plugin.getPlayerDataManager().getProfiles()) {
            if (profile.getProtectedUntil() <= now) {
                continue;
            }
            Player online = Bukkit.getPlayer(profile.getUuid());
            if (online == null || !online.isOnline()) {
                continue;
            }
            // This path passes the config text itself as the template, defaulting to empty, and
            // fills "time" with the remaining milliseconds. For example, a deadline 90000 ms ahead
            // is formatted from 90000.
            plugin.getMessageUtil().sendActionBar(
                online,
                plugin.getConfigManager().getString("messages.protected-message", ""),
                Map.of("time", TimeUtil.formatDurationMillis(profile.getProtectedUntil() - now))
            );
        }
    }
}
