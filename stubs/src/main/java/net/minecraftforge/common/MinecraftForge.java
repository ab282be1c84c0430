// Stand-in for Forge's MinecraftForge: not the real Forge. Holds the game event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import standin.mod.EventBus;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus(SubscribeEvent.class);

    private MinecraftForge() {
    }
}
