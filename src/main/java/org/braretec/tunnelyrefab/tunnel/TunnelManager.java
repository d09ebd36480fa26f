package org.braretec.tunnelyrefab.tunnel;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.google.gson.JsonObject;

import net.minecraft.server.MinecraftServer;

import okhttp3.Response;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * Hosts the running server through the relay: lists it, connects the tunnel, proxies game traffic and
 * keeps the listing alive. Also the entry point for signing in and registering.
 */
public class TunnelManager {
    /**
     * Upper bound in seconds for each wait during start-up: connection, handshake, public endpoint
     * and port forwarding each get up to this, so one start can block for several multiples of it.
     */
    private static final long WAIT_SECONDS = 10;
    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls share one
     * manager.
     */
    private static TunnelManager instance;

    private TunnelClient client;
    private HostProxyServer proxy;
    private HeartbeatManager heartbeat;
    private final List<UdpProxyServer> udpProxies = new ArrayList<>();
    private String sessionId;
    private String publicEndpoint;
    private String visibility;
    private Runnable disconnectListener;

    /**
     * A snapshot for display. Endpoint and session id are null unless the relay connection was up
     * when it was taken.
     */
    public static class TunnelStatus {
        public final boolean authenticated;
        public final boolean connected;
        public final String publicEndpoint;
        public final String sessionId;

        public TunnelStatus(boolean authenticated, boolean connected, String publicEndpoint, String sessionId) {
            this.authenticated = authenticated;
            this.connected = connected;
            this.publicEndpoint = publicEndpoint;
            this.sessionId = sessionId;
        }
    }

    public static synchronized TunnelManager getInstance() {
        if (instance == null) {
            instance = new TunnelManager();
        }
        return instance;
    }

    public TunnelStatus getStatus() {
        // Read once so that connected, endpoint and session id in one status agree, even if the
        // connection drops meanwhile.
        boolean hosting = isHosting();
        return new TunnelStatus(TunnelConfig.getInstance().isAuthenticated(), hosting,
                hosting ? publicEndpoint : null, hosting ? sessionId : null);
    }

    public boolean isHosting() {
        // Copied to a local because shutdownTunnel can null the field on another thread, and this
        // reader is not synchronized.
        TunnelClient current = client;
        return current != null && current.isConnected();
    }

    public String getPublicEndpoint() {
        return isHosting() ? publicEndpoint : null;
    }

    /** The visibility the running server is listed with. */
    public String getVisibility() {
        return visibility;
    }

    /**
     * Kept so that a tunnel started later gets it too. It is also passed straight to a client that
     * already exists.
     */
    public void setDisconnectListener(Runnable listener) {
        this.disconnectListener = listener;
        TunnelClient current = client;
        if (current != null) current.setDisconnectListener(listener);
    }

    public SupabaseClient.AuthResult login(String email, String password) {
        return new SupabaseClient().signInWithPassword(email, password);
    }

    public SupabaseClient.AuthResult register(String email, String password, String player) {
        return new SupabaseClient().signUp(email, password, player);
    }

    public boolean initializeTunnel(MinecraftServer server, String visibility, String serverName) {
        return initializeTunnel(server, visibility, serverName, List.of());
    }

    /**
     * Start hosting. Blocks until the relay has given the public endpoint; false (with everything undone)
     * on any failure.
     */
    public synchronized boolean initializeTunnel(MinecraftServer server, String visibility, String serverName,
                                                 List<PortForwardingConfig> ports) {
        // A repeat call while hosting reports success and ignores the new visibility, name and
        // ports.
        if (isHosting()) {
            return true;
        }
        shutdownTunnel(); // what is left of a tunnel whose relay connection dropped
        TunnelConfig config = TunnelConfig.getInstance();
        if (!config.isAuthenticated()) {
            System.err.println("[Tunnely] Cannot start tunnel: not logged in");
            return false;
        }
        try {
            // The port comes from LanPublisher.publish only when m_129792_() is true; otherwise
            // m_7010_() gives it. Zero or less leaves nothing to forward.
            int gamePort = server.m_129792_() ? LanPublisher.publish(server) : server.m_7010_();
            if (gamePort <= 0) {
                System.err.println("[Tunnely] Cannot start tunnel: the server has no open port");
                return false;
            }

            // List the server; its row id is the relay session id
            SupabaseClient supabase = new SupabaseClient();
            // Set before the listing is posted so that a later failure's shutdownTunnel can mark
            // this row inactive.
            sessionId = UUID.randomUUID().toString();
            CompatibilityDetector.CompatibilityInfo compat = CompatibilityDetector.detect();
            JsonObject row = new JsonObject();
            row.addProperty("id", sessionId);
            row.addProperty("host_id", config.getSupabaseUserId());
            row.addProperty("server_name", serverName);
            row.addProperty("visibility", visibility);
            row.addProperty("game_mode", config.getDefaultGamemode());
            row.addProperty("max_players", server.m_7418_());
            row.addProperty("current_players", 0);
            row.addProperty("minecraft_version", compat.minecraftVersion);
            row.addProperty("mod_loader", compat.modLoader);
            row.addProperty("modpack_id", compat.modpackId);
            row.addProperty("modpack_version", compat.modpackVersion);
            row.addProperty("is_active", true);
            row.addProperty("last_heartbeat", Instant.now().toString());
            if (!request(supabase, "/rest/v1/servers", "POST", row)) {
                System.err.println("[Tunnely] Could not list the server");
                // Cleared by hand because this path returns without shutdownTunnel, and nothing
                // was listed under this id.
                sessionId = null;
                return false;
            }

            // Connect to the relay as the host of this session
            AtomicReference<HostProxyServer> proxyRef = new AtomicReference<>();
            client = new TunnelClient(URI.create(config.getRelayServerUrl() + "/host/" + sessionId),
                    config.getUserJwtToken(), bytes -> {
                        HostProxyServer target = proxyRef.get();
                        if (target != null) target.handleRelayPacket(bytes);
                    }, sessionId);
            client.connect();
            // The two waits are separate, so this step alone can take up to 2 × WAIT_SECONDS, i.e.
            // 20 seconds.
            if (!client.awaitConnection(WAIT_SECONDS, TimeUnit.SECONDS) || !client.awaitHandshake(WAIT_SECONDS, TimeUnit.SECONDS)) {
                System.err.println("[Tunnely] Relay connection or handshake failed");
                shutdownTunnel();
                return false;
            }
            // Polls every 50 ms for up to WAIT_SECONDS, so about 200 checks in 10 seconds.
            long deadline = System.currentTimeMillis() + WAIT_SECONDS * 1000;
            while (client.getPublicEndpoint() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            publicEndpoint = client.getPublicEndpoint();
            if (publicEndpoint == null) {
                System.err.println("[Tunnely] The relay gave no endpoint");
                shutdownTunnel();
                return false;
            }

            // Created only once the endpoint is known, so a start that fails earlier never opens a
            // proxy.
            proxy = new HostProxyServer(gamePort, client);
            proxyRef.set(proxy);
            client.setHostProxyServer(proxy);
            // Set again here because this client was built after any earlier setDisconnectListener
            // call.
            client.setDisconnectListener(disconnectListener);

            // Extra UDP ports (e.g. voice chat)
            List<PortForwardingConfig> enabled = new ArrayList<>();
            // Only enabled UDP entries are proxied; all others are skipped silently. Each proxy is
            // started and registered before the relay is asked, so traffic arriving right after
            // the request finds a handler.
            for (PortForwardingConfig port : ports) {
                if (!port.isEnabled() || port.getProtocol() != PortForwardingConfig.Protocol.UDP) continue;
                UdpProxyServer udp = new UdpProxyServer(port.getPort(), client, port.getServiceName());
                udp.start();
                client.registerUdpHandler(port.getPort(), udp::handleRelayPacket);
                udpProxies.add(udp);
                enabled.add(port);
            }
            // A port-forwarding error or timeout is only logged; hosting still succeeds without
            // those ports.
            if (!enabled.isEmpty()) {
                client.requestPortForwarding(enabled);
                client.awaitPortForwarding(WAIT_SECONDS, TimeUnit.SECONDS);
                if (client.getPortForwardingError() != null) {
                    System.err.println("[Tunnely] Port forwarding failed: " + client.getPortForwardingError());
                }
            }

            JsonObject endpoint = new JsonObject();
            endpoint.addProperty("public_endpoint", publicEndpoint);
            // The result is ignored, so the tunnel runs even if the listing never gets its
            // endpoint.
            request(supabase, "/rest/v1/servers?id=eq." + sessionId, "PATCH", endpoint);
            heartbeat = new HeartbeatManager(sessionId, server);
            heartbeat.start();
            // Recorded only after a full start. shutdownTunnel leaves it, so after stopping it
            // still holds the last hosted value.
            this.visibility = visibility;

            System.out.println("[Tunnely] Tunnel started: " + publicEndpoint);
            return true;
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to start tunnel: " + e.getMessage());
            shutdownTunnel();
            return false;
        }
    }

    /**
     * True only for a 2xx reply. A thrown exception is logged and counts as false, and the
     * response is closed either way.
     */
    private static boolean request(SupabaseClient supabase, String path, String method, JsonObject body) {
        try (Response response = supabase.makeAuthenticatedRequest(path, method, body.toString())) {
            return response.isSuccessful();
        } catch (Exception e) {
            System.err.println("[Tunnely] " + method + " " + path + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Stop hosting: the listing goes inactive and every connection closes. Safe to call at any time.
     */
    public synchronized void shutdownTunnel() {
        // A start that failed after listing has no heartbeat, so the row is marked inactive
        // directly. Otherwise heartbeat.shutdown is relied on.
        if (heartbeat != null) {
            heartbeat.shutdown();
        } else if (sessionId != null) {
            new SupabaseClient().markServerInactive(sessionId);
        }
        // Handlers are unregistered before client.close, while the client still exists.
        for (UdpProxyServer udp : udpProxies) {
            udp.shutdown();
            if (client != null) client.unregisterUdpHandler(udp.getServicePort());
        }
        udpProxies.clear();
        if (proxy != null) proxy.shutdown();
        if (client != null) client.close();
        // Logged only when something was listed, so the calls from initializeTunnel stay quiet.
        if (sessionId != null) {
            System.out.println("[Tunnely] Tunnel stopped");
        }
        // Every field is reset even when nothing ran, so repeated calls are harmless. Visibility
        // and the disconnect listener are kept.
        heartbeat = null;
        proxy = null;
        client = null;
        sessionId = null;
        publicEndpoint = null;
    }

    public boolean updateServerVisibility(String visibility) {
        // A local copy because this method is not synchronized and shutdownTunnel can clear the
        // field. False when nothing is listed.
        String id = sessionId;
        if (id == null) return false;
        JsonObject change = new JsonObject();
        change.addProperty("visibility", visibility);
        boolean updated = request(new SupabaseClient(), "/rest/v1/servers?id=eq." + id, "PATCH", change);
        // The cached visibility changes only when the PATCH was accepted.
        if (updated) this.visibility = visibility;
        return updated;
    }
}
