// Stand-in for Minecraft's ServerPlayer: not the real Minecraft. A connected player with a permission
// level and an inventory; what it receives is printed as "[Name] chat|actionbar|click: ...".
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import standin.mod.ModStandIn;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ServerPlayer extends LivingEntity {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final Inventory inventory = new Inventory();

    public ServerPlayer(MinecraftServer server, String name, int permissionLevel, ServerLevel level,
                        double x, double y, double z) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name, level, x, y, z);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(getUUID(), getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, getName(), permissionLevel, this);
    }

    public void sendSystemMessage(Component message) {
        if (message.getClickCommand() != null) {
            ModStandIn.print("[" + getName() + "] click: " + message.getString() + " -> " + message.getClickCommand());
        } else {
            ModStandIn.print("[" + getName() + "] chat: " + message.getString());
        }
    }

    /** overlay = the action bar above the hotbar. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            ModStandIn.print("[" + getName() + "] actionbar: " + message.getString());
        } else {
            sendSystemMessage(message);
        }
    }

    /** Throws the stack on the ground next to the player. */
    public void drop(ItemStack stack, boolean thrownFromHand) {
        // Only prints here, while Minecraft spawns an item entity and returns it.
        ModStandIn.print(getName() + " dropped " + stack);
    }
}
