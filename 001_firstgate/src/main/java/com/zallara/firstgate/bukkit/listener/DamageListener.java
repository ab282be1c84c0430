/*
 * Cancels damage involving players whom the protection manager marks as protected, with each case
 * gated by a config flag. Damage from a projectile is credited to the entity that shot it. It is
 * then checked for a protected victim, by player or non-player attacker, and for a protected
 * attacker hitting another player. Environmental damage to a protected player is handled by cause:
 * fall damage is blocked by default, while fire and lava are blocked only when enabled.
 */
package com.zallara.firstgate.bukkit.listener;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public final class DamageListener implements Listener {
  private final FirstGateBukkitPlugin plugin;

  public DamageListener(FirstGateBukkitPlugin plugin) {
    this.plugin = plugin;
  }

  @EventHandler
  public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
    Entity attacker = resolveAttacker(event.getDamager());
    Entity victim = event.getEntity();

    if (victim instanceof Player victimPlayer && plugin.getProtectionManager().isProtected(victimPlayer)) {
      if (attacker instanceof Player attackerPlayer
        && plugin.getConfigManager().getBoolean("protection.block-pvp-damage-to-protected-player", true)) {
        // Bypass needs both the permission and allow-bypass-damage. That flag defaults to false,
        // so the permission alone does not let damage through.
        if (attackerPlayer.hasPermission("firstgate.protection.bypass")
          && plugin.getConfigManager().getBoolean("protection.allow-bypass-damage", false)) {
          return;
        }
        event.setCancelled(true);
        return;
      }

      // This covers every non-player attacker, including projectiles with no entity shooter, which
      // stay as the attacker.
      if (!(attacker instanceof Player)
        && plugin.getConfigManager().getBoolean("protection.block-mob-damage-to-protected-player", true)) {
        event.setCancelled(true);
        return;
      }
    }

    // This is reached when the victim is unprotected or the victim checks did not cancel, e.g.
    // with PvP blocking off. A protected attacker hitting any player is then stopped.
    if (attacker instanceof Player attackerPlayer && victim instanceof Player
      && plugin.getProtectionManager().isProtected(attackerPlayer)
      && plugin.getConfigManager().getBoolean("protection.block-protected-player-pvp-attacks", true)) {
      event.setCancelled(true);
    }
  }

  @EventHandler
  public void onEntityDamage(EntityDamageEvent event) {
    if (!(event.getEntity() instanceof Player player) || !plugin.getProtectionManager().isProtected(player)) {
      return;
    }

    switch (event.getCause()) {
      case FALL -> {
        if (plugin.getConfigManager().getBoolean("protection.block-fall-damage", true)) {
          event.setCancelled(true);
        }
      }
      case FIRE, FIRE_TICK, HOT_FLOOR -> {
        if (plugin.getConfigManager().getBoolean("protection.block-fire-damage", false)) {
          event.setCancelled(true);
        }
      }
      case LAVA -> {
        if (plugin.getConfigManager().getBoolean("protection.block-lava-damage", false)) {
          event.setCancelled(true);
        }
      }
      default -> {
      }
    }
  }

  private Entity resolveAttacker(Entity damager) {
    // If the shooter is not an entity, the projectile itself remains the attacker.
    if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
      return shooter;
    }
    return damager;
  }
}
