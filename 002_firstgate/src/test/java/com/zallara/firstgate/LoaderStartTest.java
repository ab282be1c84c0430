package com.zallara.firstgate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.mod.ModStandIn;

/**
 * Each loader finds the mod as it would (Fabric: fabric.mod.json's server entrypoint; Forge and NeoForge:
 * the @Mod class with the toml's modId), and a console command and a join reach the runtime.
 */
class LoaderStartTest {
    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource({"fabric, Fabric", "forge, Forge", "neoforge, NeoForge"})
    void loaderStartsTheMod(String loader, String platform) throws Exception {
        Path data = Files.createDirectories(dir.resolve("config/firstgate"));
        Files.writeString(data.resolve("web.yml"), "web:\n  enabled: false\n  host: \"127.0.0.1\"\n");
        ModStandIn server = ModStandIn.start(loader, dir, getClass().getClassLoader());
        try {
            String version = server.run("fg version");
            assertTrue(version.contains("[console] [FirstGate] FirstGate v1.0.0 running on " + platform), version);
            String join = server.run("join Alex");
            assertTrue(join.contains("[Alex] chat: [FirstGate] Welcome to the server, Alex!"), join);
        } finally {
            server.stop();
        }
    }
}
