/*
 * Platform-neutral view of a player that core code uses to check permissions, send messages,
 * titles and sounds, teleport, hand out items and show the rules screen. Locations and items pass
 * through as the core FGLocation and FGItem types, never as platform types, so core services stay
 * free of server APIs.
 */
package com.zallara.firstgate.core.platform;

import com.zallara.firstgate.core.model.FGItem;
import com.zallara.firstgate.core.model.FGLocation;

import java.util.List;
import java.util.UUID;

public interface FGPlayer {
    UUID getUuid();

    String getName();

    boolean isOnline();

    boolean hasPermission(String permission);

    /**
     * A separate check from hasPermission, so core code can test admin status without naming a
     * permission node.
     */
    boolean isAdmin();

    void sendMessage(String message);

    void sendTitle(String title, String subtitle);

    void sendActionBar(String message);

    void playSound(String soundId);

    void teleport(FGLocation location);

    FGLocation getLocation();

    void giveItem(FGItem item);

    void dropItemAtLocation(FGItem item);

    void openRulesGui(List<String> rules);

    void closeInventory();

    String getWorldName();
}
