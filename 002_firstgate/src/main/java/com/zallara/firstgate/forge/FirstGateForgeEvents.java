/*
 * Bridges Forge's event bus to a shared ModRuntime: each subscribed method hands the event's
 * command dispatcher, server, player entity or damage source to the matching runtime call. An
 * instance does nothing until it is registered on the bus, which FirstGateForgeMod does once at
 * construction.
 */
package com.zallara.firstgate.forge;

import com.zallara.firstgate.core.mod.ModRuntime;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class FirstGateForgeEvents {
    private final ModRuntime runtime;

    public FirstGateForgeEvents(ModRuntime runtime) {
        this.runtime = runtime;
    }

    @SubscribeEvent
    public void onCommands(RegisterCommandsEvent event) {
        runtime.registerCommands(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        runtime.serverStarted(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Server stopping, not stopped, triggers shutdown, so the runtime is shut down while the
        // server is still running.
        runtime.shutdown();
    }

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        runtime.handleJoin(event.getEntity());
    }

    @SubscribeEvent
    public void onPlayerQuit(PlayerEvent.PlayerLoggedOutEvent event) {
        runtime.handleQuit(event.getEntity());
    }

    @SubscribeEvent
    public void onDamage(LivingDamageEvent event) {
        // The runtime alone decides whether damage is cancelled; otherwise the event is left
        // untouched.
        if (runtime.shouldCancelDamage(event.getEntity(), event.getSource())) {
            // If cancelling throws, the warning is logged and the handler returns normally, so
            // that hit lands as uncancelled damage.
            try {
                event.setCanceled(true);
            } catch (RuntimeException exception) {
                runtime.warn("Forge damage event could not be cancelled: " + exception.getMessage());
            }
        }
    }
}
