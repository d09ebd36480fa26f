package org.braretec.tunnelyrefab;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Test helper: the game directory is the working directory (target/test-game); this writes its
 * config/tunnelyrefab.json and makes TunnelConfig read it again, as a restart of the game would.
 */
public final class TestGame {
    private TestGame() {}

    public static TunnelConfig useConfig(String json) throws Exception {
        Path file = Paths.get("config", "tunnelyrefab.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json, StandardCharsets.UTF_8);
        Field instance = TunnelConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return TunnelConfig.getInstance();
    }
}
