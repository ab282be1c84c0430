// Stand-in for a Bukkit server: not the real Bukkit server.
package standin.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** An online player; everything the player receives is printed as "[name] ...". */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private Location location;
    private InventoryView openView;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.location = location;
    }

    /** "10.0, 64.0, 5.0", rounded to two decimals. */
    static String coordinates(Location location) {
        return round(location.getX()) + ", " + round(location.getY()) + ", " + round(location.getZ());
    }

    private static double round(double value) {
        return Math.round(value * 100.0D) / 100.0D;
    }

    boolean isOp() {
        return op;
    }

    void setOffline() {
        online = false;
    }

    private void receive(String kind, String text) {
        server.print("[" + name + "] " + kind + ": " + text);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(op, permission);
    }

    @Override
    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Sets the location without printing, as the move verb does. */
    void moveTo(Location target) {
        this.location = target;
    }

    /**
     * Teleporting always succeeds and fires no PlayerTeleportEvent in this stub, whereas Bukkit
     * fires that event and returns false when a plugin cancels it.
     */
    @Override
    public boolean teleport(Location target) {
        this.location = new Location(target.getWorld(), target.getX(), target.getY(), target.getZ(), target.getYaw(), target.getPitch());
        receive("teleport", (target.getWorld() == null ? "?" : target.getWorld().getName()) + " " + coordinates(target));
        return true;
    }

    @Override
    public void sendMessage(String message) {
        receive("chat", message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("title", StandInServer.strip(title) + " | " + StandInServer.strip(subtitle));
    }

    /**
     * The location, volume and pitch are ignored here, unlike Bukkit, which plays the sound at
     * that spot with those settings.
     */
    @Override
    public void playSound(Location at, String sound, float volume, float pitch) {
        receive("sound", sound);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                StringBuilder text = new StringBuilder();
                for (BaseComponent component : components) {
                    text.append(component.toLegacyText());
                }
                receive(position == ChatMessageType.ACTION_BAR ? "actionbar" : "chat", text.toString());
            }
        };
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent or InventoryCloseEvent is fired in this stub, unlike Bukkit, where
        // listeners see both and may cancel the open.
        closeInventory();
        String title = top instanceof StandInInventory standIn ? StandInServer.strip(standIn.getTitle()) : "";
        openView = new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return top;
            }

            @Override
            public String getTitle() {
                return title;
            }
        };
        receive("inventory opened", title + " (" + top.getSize() + " slots)");
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView != null) {
            receive("inventory closed", openView.getTitle());
            openView = null;
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        // Null when nothing is open in this stub, whereas Bukkit never returns null and gives the
        // player's own inventory view instead.
        return openView;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
