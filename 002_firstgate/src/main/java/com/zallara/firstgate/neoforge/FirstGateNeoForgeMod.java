/*
 * Creates a ModRuntime tagged NeoForge when the mod loads, initializes it, then registers its
 * event handlers on the NeoForge bus.
 */
package com.zallara.firstgate.neoforge;

import com.zallara.firstgate.core.mod.ModRuntime;

import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge entrypoint for the shared FirstGate runtime.
 */
@Mod(FirstGateNeoForgeMod.MOD_ID)
public final class FirstGateNeoForgeMod {
    public static final String MOD_ID = "firstgate";

    private final ModRuntime runtime = new ModRuntime("NeoForge");

    public FirstGateNeoForgeMod() {
        runtime.initialize();
        // Registration and linkage errors are only logged as warnings. The mod still loads with an
        // initialized runtime but without event handlers.
        try {
            NeoForge.EVENT_BUS.register(new FirstGateNeoForgeEvents(runtime));
            runtime.log("NeoForge event handlers registered.");
        } catch (LinkageError | RuntimeException exception) {
            runtime.warn("NeoForge event registration failed: " + exception.getMessage());
        }
    }
}
