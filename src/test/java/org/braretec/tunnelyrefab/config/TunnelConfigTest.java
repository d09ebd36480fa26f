/*
 * Loads TunnelConfig from a file in a JUnit temporary folder, leaving the game's own config
 * untouched. It checks that each setter writes through to disk and that the signed-in state
 * depends on both the token and the user id.
 */
package org.braretec.tunnelyrefab.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TunnelConfigTest {

    @Test
    void everySetterIsSavedAndReadBackAfterAReload(@TempDir Path dir) {
        Path file = dir.resolve("config").resolve("tunnelyrefab.json");
        TunnelConfig config = TunnelConfig.load(file);
        // Loading a missing file does not create it; the first setter writes it.
        assertFalse(Files.exists(file));

        config.setDebugMode(true);
        config.setMessageNotificationsEnabled(false);
        config.setMaxPlayers(12);
        config.setSavedServerName("Cozy Base");
        config.setAcceptedTosVersion("1.0.0");

        // A second load reads the file again, which shows the setters saved without an explicit
        // save call.
        TunnelConfig reloaded = TunnelConfig.load(file);
        assertTrue(reloaded.isDebugMode());
        assertFalse(reloaded.isMessageNotificationsEnabled());
        assertEquals(12, reloaded.getMaxPlayers());
        assertEquals("Cozy Base", reloaded.getSavedServerName());
        assertFalse(reloaded.needsTosAcceptance("1.0.0"));
        // The terms count as accepted only for the stored version, 1.0.0; 1.1.0 still needs
        // acceptance.
        assertTrue(reloaded.needsTosAcceptance("1.1.0"));
        // untouched keys keep their defaults
        assertEquals("invite_only", reloaded.getSavedVisibility());
        assertTrue(reloaded.isEnableTunneling());
    }

    @Test
    void signedInNeedsBothTokenAndUserIdAndLogoutSignsOut(@TempDir Path dir) {
        TunnelConfig config = TunnelConfig.load(dir.resolve("tunnelyrefab.json"));
        assertFalse(config.isAuthenticated());
        assertNull(config.getSupabaseUserId());

        config.setUserJwtToken("jwt");
        config.setSupabaseUserId("0b7c6a3e-0000-4000-8000-000000000001");
        assertTrue(config.isAuthenticated());
        assertEquals("0b7c6a3e-0000-4000-8000-000000000001", config.getSupabaseUserId());

        // Clearing the token both signs the user out and makes the stored user id read as null.
        config.setUserJwtToken("");
        assertFalse(config.isAuthenticated());
        assertNull(config.getSupabaseUserId());
    }
}
