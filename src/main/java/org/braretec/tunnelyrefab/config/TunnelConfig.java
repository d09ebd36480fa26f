/*
 * Holds the mod's settings as one object that Gson maps to and from a JSON file. getInstance loads
 * it once from config/tunnelyrefab.json relative to the working directory, and every later call
 * shares that object. load falls back to built-in defaults when the file is absent, empty or
 * unreadable. Each setter changes a field and then calls save, which rewrites the whole file.
 */
package org.braretec.tunnelyrefab.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Tunnely settings, kept as JSON in config/tunnelyrefab.json under the game directory.
 * Every setter saves the file, so a change is never lost.
 */
public class TunnelConfig {
    /**
     * Pretty printing keeps the JSON readable and hand-editable; the same instance serves both
     * load and save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static TunnelConfig instance;

    /**
     * transient makes Gson skip this field both ways, so the path never appears in the JSON and
     * load must set it after parsing.
     */
    private transient Path file;

    // Services (placeholders: the config file points them at the real ones)
    private String supabaseUrl = "https://supabase.example";
    private String supabaseAnonKey = "anon-key.example";
    private String relayServerUrl = "wss://relay.example";

    // General
    private boolean enableTunneling = true;
    private boolean debugMode = false;
    private boolean messageNotificationsEnabled = true;

    // Hosting
    private boolean offlineMode = false;
    private int maxPlayers = 8;
    private String defaultGamemode = "survival";
    private boolean autoStartTunnel = false;
    private String savedVisibility = "invite_only";
    private String savedServerName = "Minecraft Server";

    // Account
    private String userJwtToken = "";
    private String refreshToken = "";
    /**
     * Has no initializer, so it stays null until set or read from the file; isAuthenticated treats
     * null like an empty id.
     */
    private String supabaseUserId;
    private String acceptedTosVersion = "";

    // End-to-end encryption keys (Base64)
    private String publicKey = "";
    private String encryptedPrivateKey = "";

    /**
     * A relay server the client can measure and route through.
     */
    public static class RelayEndpoint {
        public String id;
        public String region;
        public String url;

        public RelayEndpoint(String id, String region, String url) {
            this.id = id;
            this.region = region;
            this.url = url;
        }
    }

    /**
     * Loads lazily, once; synchronized so that two threads calling first both get the same object
     * rather than two separate loads.
     */
    public static synchronized TunnelConfig getInstance() {
        if (instance == null) {
            instance = load(Paths.get("config", "tunnelyrefab.json"));
        }
        return instance;
    }

    /**
     * Read the settings from a file; a missing file or key gives the default.
     */
    public static TunnelConfig load(Path file) {
        TunnelConfig config = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson builds the object through the implicit no-arg constructor, so field
                // initializers supply the default for any key missing from the file; an empty file
                // gives null.
                config = GSON.fromJson(reader, TunnelConfig.class);
            } catch (Exception e) {
                // A malformed or unreadable file is only logged. The defaults below take over, and
                // the file stays as it is until the next save overwrites it.
                System.err.println("[Tunnely] Could not read " + file + ": " + e.getMessage());
            }
        }
        if (config == null) {
            config = new TunnelConfig();
        }
        // Set after parsing because the field is transient and Gson left it null.
        config.file = file;
        System.out.println("[Tunnely] Config loaded from " + file);
        return config;
    }

    public synchronized void save() {
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            // newBufferedWriter truncates the file first, then every field, tokens and keys
            // included, is written out again.
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            // Errors are logged, not thrown, so setters never fail even when the change only lives
            // in memory.
            System.err.println("[Tunnely] Could not save config: " + e.getMessage());
        }
    }

    public String getSupabaseUrl() { return supabaseUrl; }
    public String getSupabaseAnonKey() { return supabaseAnonKey; }
    public String getRelayServerUrl() { return relayServerUrl; }

    public boolean isEnableTunneling() { return enableTunneling; }
    public void setEnableTunneling(boolean value) { enableTunneling = value; save(); }

    public boolean isDebugMode() { return debugMode; }
    public void setDebugMode(boolean value) { debugMode = value; save(); }

    public boolean isMessageNotificationsEnabled() { return messageNotificationsEnabled; }
    public void setMessageNotificationsEnabled(boolean value) { messageNotificationsEnabled = value; save(); }

    public boolean isOfflineMode() { return offlineMode; }
    public void setOfflineMode(boolean value) { offlineMode = value; save(); }

    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int value) { maxPlayers = value; save(); }

    public String getDefaultGamemode() { return defaultGamemode; }
    public void setDefaultGamemode(String value) { defaultGamemode = value; save(); }

    public boolean isAutoStartTunnel() { return autoStartTunnel; }
    public void setAutoStartTunnel(boolean value) { autoStartTunnel = value; save(); }

    public String getSavedVisibility() { return savedVisibility; }
    public void setSavedVisibility(String value) { savedVisibility = value; save(); }

    public String getSavedServerName() { return savedServerName; }
    public void setSavedServerName(String value) { savedServerName = value; save(); }

    /**
     * Signed in: a session token and a user id.
     */
    public boolean isAuthenticated() {
        // Needs both a non-empty token and a non-empty user id; either one alone counts as signed
        // out.
        return userJwtToken != null && !userJwtToken.isEmpty()
                && supabaseUserId != null && !supabaseUserId.isEmpty();
    }

    public String getUserJwtToken() { return userJwtToken; }
    public void setUserJwtToken(String value) { userJwtToken = value; save(); }

    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String value) { refreshToken = value; save(); }

    /**
     * The signed-in user's id, or null when signed out.
     */
    public String getSupabaseUserId() { return isAuthenticated() ? supabaseUserId : null; }
    public void setSupabaseUserId(String value) { supabaseUserId = value; save(); }

    public boolean needsTosAcceptance(String version) {
        // Exact string comparison against the stored version. That version starts as "", so any
        // non-empty version asks for acceptance until setAcceptedTosVersion stores that same
        // string.
        return !version.equals(acceptedTosVersion);
    }

    public String getAcceptedTosVersion() { return acceptedTosVersion; }
    public void setAcceptedTosVersion(String value) { acceptedTosVersion = value; save(); }

    public boolean hasEncryptionKeys() {
        // True only when both the public key and the encrypted private key hold text.
        return !publicKey.isEmpty() && !encryptedPrivateKey.isEmpty();
    }

    public String getPublicKey() { return publicKey; }
    public void setPublicKey(String value) { publicKey = value; save(); }

    public String getEncryptedPrivateKey() { return encryptedPrivateKey; }
    public void setEncryptedPrivateKey(String value) { encryptedPrivateKey = value; save(); }
}
