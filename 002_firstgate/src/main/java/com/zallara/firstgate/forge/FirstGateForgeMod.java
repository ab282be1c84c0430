/*
 * Forge entry point: Forge constructs this class for mod id "firstgate", which initializes a
 * runtime labelled "Forge" and then registers the event handlers on the Forge bus.
 */
package com.zallara.firstgate.forge;

import com.zallara.firstgate.core.mod.ModRuntime;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod(FirstGateForgeMod.MOD_ID)
public final class FirstGateForgeMod {
    public static final String MOD_ID = "firstgate";

    private final ModRuntime runtime = new ModRuntime("Forge");

    public FirstGateForgeMod() {
        runtime.initialize();
        // A registration failure, including a LinkageError, is only logged, so the mod still loads
        // but no runtime handler receives events.
        try {
            MinecraftForge.EVENT_BUS.register(new FirstGateForgeEvents(runtime));
            runtime.log("Forge event handlers registered.");
        } catch (LinkageError | RuntimeException exception) {
            runtime.warn("Forge event registration failed: " + exception.getMessage());
        }
    }
}
