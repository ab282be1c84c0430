// Stand-in for Fabric API's CommandRegistrationCallback: not the real Fabric API. Called with the server's
// command dispatcher when the commands are built.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;

public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>();

    /**
     * Fabric API's callback also receives registry access and environment.
     */
    void register(CommandDispatcher<CommandSourceStack> dispatcher);
}
