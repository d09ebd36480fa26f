package org.braretec.tunnelyrefab.security;

import static org.junit.jupiter.api.Assertions.*;

import org.braretec.tunnelyrefab.TestGame;
import org.junit.jupiter.api.Test;

class RelayValidatorTest {

    @Test
    void onlyTheOfficialEncryptedRelayIsTrusted() throws Exception {
        // An empty config sets no relayServerUrl, and that case must count as trusted. Each later
        // case replaces the whole config.
        TestGame.useConfig("{}");
        assertTrue(RelayValidator.validateRelayConfig().isTrusted());

        TestGame.useConfig("{\"relayServerUrl\":\"ws://127.0.0.1:8080\"}");
        RelayValidator.RelaySecurityStatus plain = RelayValidator.validateRelayConfig();
        assertFalse(plain.isTrusted());
        assertTrue(plain.message.contains("unencrypted"));

        TestGame.useConfig("{\"relayServerUrl\":\"wss://relay.someone-else.example\"}");
        RelayValidator.RelaySecurityStatus other = RelayValidator.validateRelayConfig();
        assertFalse(other.isTrusted());
        assertTrue(other.message.contains("not an official"));
    }
}
