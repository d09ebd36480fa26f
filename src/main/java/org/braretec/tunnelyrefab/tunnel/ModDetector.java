package org.braretec.tunnelyrefab.tunnel;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;

/**
 * Detects installed mods that might need port forwarding.
 */
public class ModDetector {

    /**
     * Detect installed mods that might need port forwarding.
     */
    public static List<PortForwardingConfig> detectInstalledMods() {
        // A new list is built on every call. It is empty when nothing is detected, never null.
        List<PortForwardingConfig> detectedMods = new ArrayList<>();

        // Detect Simple Voice Chat
        if (isModInstalled("de.maxhenkel.voicechat.Voicechat")) {
            // Only this entry is created with the trailing true argument. The other entry uses the
            // four-argument constructor.
            detectedMods.add(new PortForwardingConfig(
                24454,
                PortForwardingConfig.Protocol.UDP,
                "Simple Voice Chat",
                "Voice communication mod by Sam Rivera",
                true // Auto-enable for SVC
            ));
            System.out.println("[Tunnely] Detected: Simple Voice Chat (port 24454/UDP) - Auto-enabled");
        }

        // Detect Plasmo Voice
        if (isModInstalled("su.plo.voice.server.PlasmoVoiceServer")) {
            int plasmoPort = getPlasmoVoicePort();
            // A port of 0 or less means no port was found, and the mod is left out.
            if (plasmoPort > 0) {
                detectedMods.add(new PortForwardingConfig(
                    plasmoPort,
                    PortForwardingConfig.Protocol.UDP,
                    "Plasmo Voice",
                    "Advanced voice chat mod with 3D audio"
                ));
                System.out.println("[Tunnely] Detected: Plasmo Voice (port " + plasmoPort + "/UDP)");
            }
        }

        if (detectedMods.isEmpty()) {
            System.out.println("[Tunnely] No additional mods requiring port forwarding detected");
        } else {
            System.out.println("[Tunnely] Detected " + detectedMods.size() + " mod(s) with port forwarding support");
        }

        return detectedMods;
    }

    /**
     * Check if a mod is installed by checking for its main class.
     */
    private static boolean isModInstalled(String className) {
        try {
            // Passing false checks presence without running the class's static initializers.
            Class.forName(className, false, ModDetector.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Try to read Plasmo Voice port from its config file.
     * Config location: config/plasmovoice/server.toml
     */
    private static int getPlasmoVoicePort() {
        // Try to read from config file
        Path configPath = Paths.get("config", "plasmovoice", "server.toml");

        if (Files.exists(configPath)) {
            try {
                // Plain line scan, not a TOML parse. The first line beginning with "port" (any
                // section, any key with that prefix) that yields a valid number wins. For example,
                // port = "24455" strips to 24455.
                List<String> lines = Files.readAllLines(configPath);
                for (String line : lines) {
                    line = line.trim();
                    // Look for: port = 24455
                    if (line.startsWith("port") && line.contains("=")) {
                        String[] parts = line.split("=");
                        // A value containing another "=" splits into more than two parts and is
                        // skipped.
                        if (parts.length == 2) {
                            String portStr = parts[1].trim().replaceAll("[^0-9]", "");
                            if (portStr.isEmpty()) continue;
                            int port = Integer.parseInt(portStr);
                            // Out-of-range values are skipped and scanning continues.
                            if (port > 0 && port <= 65535) {
                                System.out.println("[Tunnely] Read Plasmo Voice port from config: " + port);
                                return port;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to read Plasmo Voice config: " + e.getMessage());
            }
        }

        // Check if Plasmo Voice is running by trying to access its class
        try {
            // Reached when the file is missing, unreadable or has no valid port. Unlike
            // isModInstalled, this uses the caller's loader and initializes the class. Whenever it
            // loads, the fixed 24455 is returned.
            Class.forName("su.plo.voice.server.config.ServerConfig");
            // If we can access the class, Plasmo Voice is likely running
            // Default Plasmo Voice port
            return 24455;
        } catch (ClassNotFoundException e) {
            return -1;
        }
    }

    /**
     * Get a description of why port forwarding is useful.
     */
    public static String getPortForwardingDescription() {
        return "Forward additional ports to support voice chat and other mods.\n" +
               "Detected mods will appear below. Enable the ones you want to use.";
    }

    /**
     * Validate that a port is in a safe range for forwarding.
     * Ports below 1024 require admin privileges and are generally not recommended.
     */
    public static boolean isPortSafe(int port) {
        // Valid range is 1024 to 65535 inclusive, the same range stated in INVALID_PORT.
        return port >= 1024 && port <= 65535;
    }

    /**
     * Check if a specific service is detected.
     */
    public static boolean isServiceDetected(String serviceName) {
        // Reruns full detection, including the config read and logging, on every call. The match
        // is a case-insensitive substring, so "voice" matches either entry.
        List<PortForwardingConfig> detected = detectInstalledMods();
        return detected.stream()
            .anyMatch(config -> config.getServiceName().toLowerCase().contains(serviceName.toLowerCase()));
    }

    /**
     * Detect port conflicts among enabled port forwards.
     * Returns a map of conflicting ports to the services using them.
     */
    public static Map<Integer, List<String>> detectConflicts(List<PortForwardingConfig> configs) {
        // Disabled entries are ignored. The first service seen keeps the port. At the first
        // duplicate the list gets that first service plus the current one. For example, A, B and C
        // all on 25000 give {25000: [A, B, C]}.
        Map<Integer, List<String>> conflicts = new HashMap<>();
        Map<Integer, String> portToService = new HashMap<>();

        for (PortForwardingConfig config : configs) {
            if (!config.isEnabled()) {
                continue;
            }

            int port = config.getPort();

            if (portToService.containsKey(port)) {
                if (!conflicts.containsKey(port)) {
                    conflicts.put(port, new ArrayList<>());
                    conflicts.get(port).add(portToService.get(port));
                }
                conflicts.get(port).add(config.getServiceName());
            } else {
                portToService.put(port, config.getServiceName());
            }
        }

        return conflicts;
    }

    /**
     * Check if a port is available on the local system.
     * Useful for checking before starting a tunnel.
     */
    public static boolean isPortAvailable(int port, PortForwardingConfig.Protocol protocol) {
        if (protocol == PortForwardingConfig.Protocol.TCP) {
            // The port is bound and then closed at once, so true only means it was free at that
            // moment. A bind refused for lack of permission also reports false.
            try (ServerSocket socket = new ServerSocket(port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        } else if (protocol == PortForwardingConfig.Protocol.UDP) {
            try (DatagramSocket socket = new DatagramSocket(port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        // Any other protocol value, including null, is reported unavailable.
        return false;
    }

    /**
     * Validate all port forwards for conflicts and availability.
     * Returns a list of validation errors.
     */
    public static List<String> validatePortForwards(List<PortForwardingConfig> configs) {
        // Conflict errors come first, in unspecified HashMap order. A conflicting port that is
        // also in use gets an availability error for each enabled entry as well.
        List<String> errors = new ArrayList<>();

        // Check for conflicts first
        Map<Integer, List<String>> conflicts = detectConflicts(configs);
        for (Map.Entry<Integer, List<String>> entry : conflicts.entrySet()) {
            errors.add("Port " + entry.getKey() + " conflict: " + String.join(", ", entry.getValue()));
        }

        // Check availability for each enabled port
        for (PortForwardingConfig config : configs) {
            if (!config.isEnabled()) {
                continue;
            }

            if (!isPortAvailable(config.getPort(), config.getProtocol())) {
                errors.add(config.getServiceName() + " (port " + config.getPort() + "): Port already in use by another application");
            }
        }

        return errors;
    }
}
