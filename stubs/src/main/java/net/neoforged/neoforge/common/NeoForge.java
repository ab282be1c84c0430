// Stand-in for NeoForge's NeoForge class: not the real NeoForge. Holds the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import standin.mod.EventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = new EventBus(SubscribeEvent.class);

    private NeoForge() {
    }
}
