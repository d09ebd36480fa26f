package org.braretec.tunnelyrefab.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import net.minecraft.SharedConstants;

/**
 * Detects Minecraft version, mod loader, and modpack information
 * to determine compatibility
 */
public class CompatibilityDetector {

    /**
     * Compatibility information snapshot
     */
    public static class CompatibilityInfo {
        /**
         * Never null when built by detect(), which falls back to "Unknown"; isCompatibleWith
         * dereferences it on this side and would throw on null.
         */
        public final String minecraftVersion;
        public final String modLoader;  // "fabric", "forge", "neoforge", "quilt", or null for vanilla
        public final String modpackId;  // Modpack identifier if detected
        public final String modpackVersion;  // Modpack version if detected

        public CompatibilityInfo(String minecraftVersion, String modLoader, String modpackId, String modpackVersion) {
            this.minecraftVersion = minecraftVersion;
            this.modLoader = modLoader;
            this.modpackId = modpackId;
            this.modpackVersion = modpackVersion;
        }

        @Override
        public String toString() {
            // Nulls print as placeholders, e.g. "MC:1.20.1 Loader:vanilla Modpack:none/n/a" for a
            // client with no loader or modpack.
            return String.format("MC:%s Loader:%s Modpack:%s/%s",
                minecraftVersion,
                modLoader != null ? modLoader : "vanilla",
                modpackId != null ? modpackId : "none",
                modpackVersion != null ? modpackVersion : "n/a"
            );
        }

        /**
         * Check if this client can connect to a server with given requirements
         */
        public boolean isCompatibleWith(CompatibilityInfo other) {
            // Minecraft version must match exactly
            if (!this.minecraftVersion.equals(other.minecraftVersion)) {
                // Two sides that both failed detection carry "Unknown", so they still pass this
                // check.
                return false;
            }

            // Mod loader must match (including vanilla)
            String thisLoader = this.modLoader != null ? this.modLoader : "vanilla";
            // Null and the literal "vanilla" compare equal, so a loader value of "vanilla" counts
            // the same as no loader.
            String otherLoader = other.modLoader != null ? other.modLoader : "vanilla";
            if (!thisLoader.equals(otherLoader)) {
                return false;
            }

            // If both sides have modpacks, they must match
            if (this.modpackId != null && other.modpackId != null) {
                // When only one side names a modpack this whole block is skipped and the pair
                // counts as compatible.
                if (!this.modpackId.equals(other.modpackId)) {
                    return false;
                }

                // Modpack versions must also match if both are specified
                if (this.modpackVersion != null && other.modpackVersion != null) {
                    // A version missing on either side skips the version comparison rather than
                    // failing it.
                    if (!this.modpackVersion.equals(other.modpackVersion)) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Detect current client's compatibility info
     */
    public static CompatibilityInfo detect() {
        // Order matters: the version lookup picks which file to read from the prefix of the
        // detected ID.
        String mcVersion = detectMinecraftVersion();
        String modLoader = detectModLoader();
        String modpackId = detectModpackId();
        String modpackVersion = detectModpackVersion(modpackId);

        return new CompatibilityInfo(mcVersion, modLoader, modpackId, modpackVersion);
    }

    /**
     * Detect Minecraft version (e.g., "1.20.1")
     */
    private static String detectMinecraftVersion() {
        try {
            // A null or empty result, or any exception thrown here, falls back to "Unknown".
            String version = SharedConstants.m_183709_().m_132493_();
            if (version != null && !version.isEmpty()) {
                return version;
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to detect Minecraft version: " + e.getMessage());
        }

        return "Unknown";
    }

    /**
     * Detect mod loader type
     * Returns "fabric", "forge", "neoforge", "quilt", or null for vanilla
     */
    private static String detectModLoader() {
        // Check for Fabric
        try {
            // Quilt must be tested inside this branch because Quilt also provides the Fabric
            // loader class; testing Fabric alone would report Quilt as "fabric".
            Class.forName("net.fabricmc.loader.api.FabricLoader");
            // Quilt provides the Fabric loader API too, check for Quilt specific class
            try {
                Class.forName("org.quiltmc.loader.api.QuiltLoader");
                return "quilt";
            } catch (ClassNotFoundException e) {
                return "fabric";
            }
        } catch (ClassNotFoundException e) {
            // Not Fabric
        }

        // Check for Forge
        try {
            Class.forName("net.minecraftforge.fml.common.Mod");
            // Could be either Forge or NeoForge, check for NeoForge specific class
            try {
                // The NeoForge class is checked before answering "forge", so an install carrying
                // both classes reports "neoforge".
                Class.forName("net.neoforged.neoforge.common.NeoForge");
                return "neoforge";
            } catch (ClassNotFoundException e) {
                return "forge";
            }
        } catch (ClassNotFoundException e) {
            // Not Forge; NeoForge builds may carry only their own packages
            try {
                // This second NeoForge probe covers installs that lack the Forge class entirely.
                Class.forName("net.neoforged.neoforge.common.NeoForge");
                return "neoforge";
            } catch (ClassNotFoundException notNeoForge) {
                // Not NeoForge
            }
        }

        // Check for Quilt
        try {
            // Reached only for Quilt installs without the Fabric loader class; the Fabric branch
            // already returns "quilt" otherwise.
            Class.forName("org.quiltmc.loader.api.QuiltLoader");
            return "quilt";
        } catch (ClassNotFoundException e) {
            // Not Quilt
        }

        // Vanilla Minecraft
        return null;
    }

    /**
     * Try to detect modpack ID
     * Checks for CurseForge, Modrinth and custom manifest files
     */
    private static String detectModpackId() {
        // Check for CurseForge manifest
        Optional<String> curseId = detectCurseForgeModpack();
        // The first manifest found wins, in the order CurseForge, Modrinth, custom file; when
        // several exist only the first one's ID is used.
        if (curseId.isPresent()) {
            return curseId.get();
        }

        // Check for Modrinth manifest
        Optional<String> modrinthId = detectModrinthModpack();
        if (modrinthId.isPresent()) {
            return modrinthId.get();
        }

        // Check for custom Tunnely modpack config
        Optional<String> customId = detectCustomModpack();
        if (customId.isPresent()) {
            return customId.get();
        }

        return null;
    }

    /**
     * Detect modpack version if available
     */
    private static String detectModpackVersion(String modpackId) {
        if (modpackId == null) {
            return null;
        }

        // Try to extract version from different manifest types
        if (modpackId.startsWith("curse:")) {
            // Routing is by prefix alone, so a custom ID that starts with "curse:" or "modrinth:"
            // takes its version from that other manifest.
            return detectCurseForgeVersion();
        } else if (modpackId.startsWith("modrinth:")) {
            return detectModrinthVersion();
        } else {
            // Custom modpack, try custom versioning
            return detectCustomModpackVersion();
        }
    }

    // ===== CurseForge Detection =====

    private static Optional<String> detectCurseForgeModpack() {
        try {
            // CurseForge manifest is manifest.json in the working directory
            Path manifestPath = Paths.get("manifest.json");
            // Relative path, so it resolves against the JVM's working directory.
            if (Files.exists(manifestPath)) {
                String content = Files.readString(manifestPath);
                // Malformed JSON or a non-object root throws and is caught below, leaving the ID
                // undetected.
                JsonObject manifest = JsonParser.parseString(content).getAsJsonObject();

                // projectID is preferred over name. A non-numeric projectID throws in getAsInt,
                // and the probe returns empty without trying name.
                if (manifest.has("projectID")) {
                    int projectId = manifest.get("projectID").getAsInt();
                    return Optional.of("curse:" + projectId);
                } else if (manifest.has("name")) {
                    String name = manifest.get("name").getAsString();
                    // Only ASCII letters, digits, '_' and '-' are kept, e.g. "My Pack! v2" becomes
                    // "curse:MyPackv2"; a name made only of other characters yields a bare
                    // "curse:".
                    return Optional.of("curse:" + name.replaceAll("[^a-zA-Z0-9_-]", ""));
                }
            }
        } catch (Exception e) {
            // Not CurseForge or error reading
        }

        return Optional.empty();
    }

    /**
     * Reads manifest.json again on its own; any failure here yields a null version, not an error.
     */
    private static String detectCurseForgeVersion() {
        try {
            Path manifestPath = Paths.get("manifest.json");
            if (!Files.exists(manifestPath)) {
                return null;
            }

            String content = Files.readString(manifestPath);
            JsonObject manifest = JsonParser.parseString(content).getAsJsonObject();

            if (manifest.has("version")) {
                return manifest.get("version").getAsString();
            }
        } catch (Exception e) {
            // Not found or error
        }

        return null;
    }

    // ===== Modrinth Detection =====

    private static Optional<String> detectModrinthModpack() {
        try {
            // Modrinth manifest is modrinth.index.json
            Path manifestPath = Paths.get("modrinth.index.json");
            if (Files.exists(manifestPath)) {
                String content = Files.readString(manifestPath);
                JsonObject index = JsonParser.parseString(content).getAsJsonObject();

                if (index.has("name")) {
                    String name = index.get("name").getAsString();
                    // Same character filtering as the CurseForge name, with a "modrinth:" prefix.
                    return Optional.of("modrinth:" + name.replaceAll("[^a-zA-Z0-9_-]", ""));
                }
            }
        } catch (Exception e) {
            // Not Modrinth or error reading
        }

        return Optional.empty();
    }

    private static String detectModrinthVersion() {
        try {
            Path manifestPath = Paths.get("modrinth.index.json");
            if (!Files.exists(manifestPath)) {
                return null;
            }

            String content = Files.readString(manifestPath);
            JsonObject index = JsonParser.parseString(content).getAsJsonObject();

            // The Modrinth version is read from "versionId", not "version".
            if (index.has("versionId")) {
                return index.get("versionId").getAsString();
            }
        } catch (Exception e) {
            // Not found or error
        }

        return null;
    }

    // ===== Custom Modpack Detection =====

    private static Optional<String> detectCustomModpack() {
        try {
            // Look for custom Tunnely modpack config
            Path customPath = Paths.get("tunnelyrefab-modpack.json");
            if (Files.exists(customPath)) {
                String content = Files.readString(customPath);
                JsonObject custom = JsonParser.parseString(content).getAsJsonObject();

                if (custom.has("id")) {
                    // The custom ID is used verbatim, with no prefix and no character filtering.
                    return Optional.of(custom.get("id").getAsString());
                }
            }
        } catch (Exception e) {
            // No custom modpack
        }

        return Optional.empty();
    }

    private static String detectCustomModpackVersion() {
        try {
            Path customPath = Paths.get("tunnelyrefab-modpack.json");
            if (!Files.exists(customPath)) {
                return null;
            }

            String content = Files.readString(customPath);
            JsonObject custom = JsonParser.parseString(content).getAsJsonObject();

            if (custom.has("version")) {
                return custom.get("version").getAsString();
            }
        } catch (Exception e) {
            // Not found or error
        }

        return null;
    }
}
