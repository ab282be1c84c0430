// Stand-in for Minecraft's CommandSourceStack: not the real Minecraft. Who runs a command: the console
// (no player) or a player, with a permission level (0 = everyone, 2 = game masters, 4 = owners).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.mod.ModStandIn;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final String textName;
    private final int permissionLevel;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, String textName, int permissionLevel, ServerPlayer player) {
        this.server = server;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.player = player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** The player behind this source, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public Component getDisplayName() {
        return Component.literal(textName);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void sendSystemMessage(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            ModStandIn.print("[console] " + message.getString());
        }
    }

    public void sendFailure(Component message) {
        // Minecraft colours a failure red; this stub sends it plain.
        sendSystemMessage(message);
    }
}
