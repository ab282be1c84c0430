/*
 * Builds and recognizes the chest-style rules menu. createInventory reads the configured rule list
 * and picks a 27- or 54-slot inventory. It fills the outer ring with gray panes, places one item
 * per rule in the inner slots, and puts accept and close buttons on the bottom row. Each menu gets
 * a private holder type, which isRulesInventory later checks for. getAcceptSlot and getCloseSlot
 * derive the button positions from the size alone, so click handling can compare against the same
 * numbers the menu was built with.
 */
package com.zallara.firstgate.bukkit.gui;

import com.zallara.firstgate.bukkit.FirstGateBukkitPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class RulesGui {
  private final FirstGateBukkitPlugin plugin;

  public RulesGui(FirstGateBukkitPlugin plugin) {
    this.plugin = plugin;
  }

  public void open(Player player) {
    player.openInventory(createInventory());
  }

  public Inventory createInventory() {
    List<String> rules = plugin.getConfigManager().getStringList("rules.rules");
    // Up to seven rules fit the single inner row of a three-row menu; more switch to six rows,
    // e.g. 8 rules give 54 slots with 28 inner slots.
    int size = rules.size() <= 7 ? 27 : 54;
    RulesHolder holder = new RulesHolder();
    Inventory inventory = Bukkit.createInventory(holder, size, plugin.getMessageUtil().format(
      plugin.getConfigManager().getString("rules.gui-title", "Server Rules"), Map.of()
    ));
    // The holder exists before the inventory does, so its back-reference is filled in here; until
    // then its getInventory returns null.
    holder.inventory = inventory;

    fillBorders(inventory);

    List<Integer> ruleSlots = getRuleSlots(size);
    // Rules beyond the inner slots are dropped, so a 54-slot menu shows at most the first 28.
    for (int index = 0; index < rules.size() && index < ruleSlots.size(); index++) {
      inventory.setItem(ruleSlots.get(index), createRuleItem(index + 1, rules.get(index)));
    }

    // The buttons are placed after the border fill, so they overwrite panes on the bottom row.
    inventory.setItem(getAcceptSlot(size), createButton(
      Material.LIME_CONCRETE,
      plugin.getConfigManager().getString("rules.accept-button-name", "<green>Accept Rules")
    ));
    inventory.setItem(getCloseSlot(size), createButton(
      Material.BARRIER,
      plugin.getConfigManager().getString("rules.close-button-name", "<red>Close")
    ));
    return inventory;
  }

  public boolean isRulesInventory(Inventory inventory) {
    return inventory != null && inventory.getHolder() instanceof RulesHolder;
  }

  /**
   * 22 is the middle of the bottom row in three rows (2*9+4), and 49 is the middle of row 5
   * (5*9+4). Any size other than 27 is treated as 54.
   */
  public int getAcceptSlot(int size) {
    return size == 27 ? 22 : 49;
  }

  public int getCloseSlot(int size) {
    return size == 27 ? 26 : 53;
  }

  private ItemStack createRuleItem(int number, String rule) {
    // The first rule gets a book and every later rule gets paper.
    ItemStack item = new ItemStack(number == 1 ? Material.BOOK : Material.PAPER);
    ItemMeta meta = item.getItemMeta();
    meta.setDisplayName(plugin.getMessageUtil().format("<yellow>Rule " + number, Map.of()));
    meta.setLore(List.of(plugin.getMessageUtil().format(rule, Map.of())));
    item.setItemMeta(meta);
    return item;
  }

  private ItemStack createButton(Material material, String name) {
    ItemStack item = new ItemStack(material);
    ItemMeta meta = item.getItemMeta();
    meta.setDisplayName(plugin.getMessageUtil().format(name, Map.of()));
    item.setItemMeta(meta);
    return item;
  }

  private void fillBorders(Inventory inventory) {
    ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
    ItemMeta meta = filler.getItemMeta();
    // A single space is used as the name so the pane shows no readable label.
    meta.setDisplayName(" ");
    filler.setItemMeta(meta);

    int size = inventory.getSize();
    for (int slot = 0; slot < size; slot++) {
      if (isBorderSlot(slot, size)) {
        inventory.setItem(slot, filler);
      }
    }
  }

  private boolean isBorderSlot(int slot, int size) {
    int columns = 9;
    int rows = size / columns;
    int row = slot / columns;
    int column = slot % columns;
    // For example, slot 17 of 27 is row 1, column 8, which is border. Slot 13 is row 1, column 4,
    // which is interior.
    return row == 0 || row == rows - 1 || column == 0 || column == columns - 1;
  }

  private List<Integer> getRuleSlots(int size) {
    if (size == 27) {
      // The inner row of a three-row menu is row 1, columns 1 to 7.
      return List.of(10, 11, 12, 13, 14, 15, 16);
    }
    List<Integer> slots = new ArrayList<>();
    for (int row : new int[]{1, 2, 3, 4}) {
      for (int column = 1; column <= 7; column++) {
        // Rows 1 to 4 and columns 1 to 7 give 28 slots in reading order, e.g. row 2, column 1 is
        // 19, and the last is 43.
        slots.add((row * 9) + column);
      }
    }
    return slots;
  }

  /**
   * Instances of this type mark an inventory as a rules menu.
   */
  private static final class RulesHolder implements InventoryHolder {
    private Inventory inventory;

    @Override
    public Inventory getInventory() {
      return inventory;
    }
  }
}
