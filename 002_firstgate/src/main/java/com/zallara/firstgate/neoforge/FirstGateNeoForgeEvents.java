/*
 * Forwards NeoForge server events to one shared ModRuntime: command registration, server start and
 * stop, player login and logout, and incoming damage. Each handler only hands the event's parts to
 * the runtime, which decides what happens.
 */
package com.zallara.firstgate.neoforge;

import com.zallara.firstgate.core.mod.ModRuntime;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class FirstGateNeoForgeEvents {
    private final ModRuntime runtime;

    public FirstGateNeoForgeEvents(ModRuntime runtime) {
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
    public void onDamage(LivingIncomingDamageEvent event) {
        // Damage is cancelled only when the runtime asks for it. If the cancel throws, a warning
        // is logged instead, so the event keeps its normal outcome.
        if (runtime.shouldCancelDamage(event.getEntity(), event.getSource())) {
            try {
                event.setCanceled(true);
            } catch (RuntimeException exception) {
                runtime.warn("NeoForge damage event could not be cancelled: " + exception.getMessage());
            }
        }
    }
}
