/*
 * Locks the rules menu against item movement and turns clicks on its two buttons into actions. Any
 * click or drag while the top inventory is a rules menu is cancelled, including clicks in the
 * player's own inventory. Accept hands the player to the onboarding service and then closes the
 * menu; close only closes it.
 */
package com.zallara.firstgate.bukkit.listener;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class GuiListener implements Listener {
  private final FirstGateBukkitPlugin plugin;

  public GuiListener(FirstGateBukkitPlugin plugin) {
    this.plugin = plugin;
  }

  @EventHandler
  public void onInventoryClick(InventoryClickEvent event) {
    if (!plugin.getRulesGui().isRulesInventory(event.getView().getTopInventory())) {
      return;
    }

    event.setCancelled(true);
    if (!(event.getWhoClicked() instanceof Player player)) {
      return;
    }

    // Slot positions come from the size, just as they did when the menu was built.
    int size = event.getView().getTopInventory().getSize();
    // Raw slots number the top inventory first, so only the menu's own button matches, not the
    // same index in the player's inventory.
    if (event.getRawSlot() == plugin.getRulesGui().getAcceptSlot(size)) {
      plugin.getOnboardingService().handleRulesAcceptance(player);
      player.closeInventory();
      return;
    }
    if (event.getRawSlot() == plugin.getRulesGui().getCloseSlot(size)) {
      player.closeInventory();
    }
  }

  @EventHandler
  public void onInventoryDrag(InventoryDragEvent event) {
    if (plugin.getRulesGui().isRulesInventory(event.getView().getTopInventory())) {
      event.setCancelled(true);
    }
  }
}
