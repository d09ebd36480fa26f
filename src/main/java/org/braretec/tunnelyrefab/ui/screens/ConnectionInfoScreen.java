/*
 * Shows why joining a server failed and offers a way back. The constructor fills in defaults for a
 * null server name or error type. m_7856_ turns the stored type and message into a wrapped
 * multi-line label, a Back button and, for some types, a Retry button. m_88315_ then draws an icon
 * and colour picked from the same type above that label. The label exists only after m_7856_ has
 * run, so m_88315_ depends on that order.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConnectionInfoScreen extends Screen {
    private final Screen parent;
    private final String serverName;
    /**
     * Matched by exact string against the ERROR_* constants. Any other value, such as lowercase
     * "full", gets the generic text, the "!" icon and colour 0xFF5555.
     */
    private final String errorType;
    private final String errorMessage;
    private MultiLineLabel messageLabel;
    private Button backButton;
    private Button retryButton;
    /**
     * Null when built through the four-argument constructor, which keeps the Retry button hidden
     * whatever the error type.
     */
    private final Runnable retryAction;

    // Error types
    public static final String ERROR_FULL = "FULL";
    public static final String ERROR_NOT_AUTHORIZED = "NOT_AUTHORIZED";
    public static final String ERROR_NOT_FOUND = "NOT_FOUND";
    public static final String ERROR_CONNECTION_FAILED = "CONNECTION_FAILED";
    public static final String ERROR_INCOMPATIBLE = "INCOMPATIBLE";
    public static final String ERROR_GENERIC = "GENERIC";

    public ConnectionInfoScreen(Screen parent, String serverName, String errorType, String errorMessage) {
        this(parent, serverName, errorType, errorMessage, null);
    }

    public ConnectionInfoScreen(Screen parent, String serverName, String errorType, String errorMessage, Runnable retryAction) {
        super(Component.m_237113_("Connection Info"));
        this.parent = parent;
        // These defaults mean the switches and string joins never meet a null name or type.
        // errorMessage stays as given, and the two branches that read it handle null themselves.
        this.serverName = serverName != null ? serverName : "Server";
        this.errorType = errorType != null ? errorType : ERROR_GENERIC;
        this.errorMessage = errorMessage;
        this.retryAction = retryAction;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Build the display message based on error type
        String displayMessage = buildDisplayMessage();
        // The wrap width is f_96543_ - 100, and m_88315_ anchors the label at f_96543_ / 2, so
        // with f_96543_ = 400 lines wrap at 300.
        this.messageLabel = MultiLineLabel.m_94341_(
                this.f_96547_,
                Component.m_237113_(displayMessage),
                this.f_96543_ - 100
        );

        // Back button
        this.backButton = Button.m_253074_(Component.m_237113_("Back"), button -> {
            this.f_96541_.m_91152_(parent);
        }).m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 50, 95, 20).m_253136_();
        // Back sits at the centre minus 100 and Retry at the centre plus 5, both 95 wide. With
        // f_96543_ = 400 they span 100 to 195 and 205 to 300 around a 10-unit gap. Back is added
        // whether or not Retry is.
        this.m_142416_(this.backButton);

        // Retry button (if applicable)
        if (retryAction != null && shouldShowRetry()) {
            // Retry appears only when there is a callback and the type is FULL or
            // CONNECTION_FAILED. A click first makes the same parent call as Back and only then
            // runs retryAction.
            this.retryButton = Button.m_253074_(Component.m_237113_("Retry"), button -> {
                this.f_96541_.m_91152_(parent);
                retryAction.run();
            }).m_252987_(this.f_96543_ / 2 + 5, this.f_96544_ - 50, 95, 20).m_253136_();
            this.m_142416_(this.retryButton);
        }
    }

    private boolean shouldShowRetry() {
        return errorType.equals(ERROR_FULL) || errorType.equals(ERROR_CONNECTION_FAILED);
    }

    private String buildDisplayMessage() {
        // Each branch returns fixed text with § formatting codes around the server name. Only
        // NOT_AUTHORIZED and the fallback read errorMessage.
        switch (errorType) {
            case ERROR_FULL:
                return "§c§lServer Full\n\n" +
                       "§7The server '§f" + serverName + "§7' is currently full.\n\n" +
                       "§7Please try again later when a slot becomes available.\n" +
                       "§7You can refresh the server list to see updated player counts.\n\n" +
                       "§8Tip: Join during off-peak hours for better availability.";

            case ERROR_NOT_AUTHORIZED:
                // Parse the error message to extract the reason
                String authReason = extractAuthReason(errorMessage);
                // Matched with contains, so any reason holding friends_only takes this branch, and
                // this check runs before the invite_only one.
                if (authReason.contains("friends_only")) {
                    return "§c§lNot Authorized\n\n" +
                           "§7The server '§f" + serverName + "§7' is set to §eFriends Only§7.\n\n" +
                           "§7You need to be friends with the host to join.\n" +
                           "§7Send them a friend request or ask for an invite.";
                } else if (authReason.contains("invite_only")) {
                    return "§c§lNot Authorized\n\n" +
                           "§7The server '§f" + serverName + "§7' is set to §eInvite Only§7.\n\n" +
                           "§7You need an explicit invite to join this server.\n" +
                           "§7Contact the host to request access.";
                }
                // Any other reason is shown verbatim after Reason, including a whole message that
                // has no parenthesised part. A null message reads Unknown reason.
                return "§c§lNot Authorized\n\n" +
                       "§7You are not authorized to join '§f" + serverName + "§7'.\n\n" +
                       "§7Reason: §f" + authReason + "\n\n" +
                       "§7Contact the server host for access.";

            case ERROR_NOT_FOUND:
                return "§c§lServer Not Found\n\n" +
                       "§7The server '§f" + serverName + "§7' could not be found.\n\n" +
                       "§7Possible reasons:\n" +
                       "§8• §7The server has been shut down\n" +
                       "§8• §7The host closed the session\n" +
                       "§8• §7The server endpoint is invalid\n\n" +
                       "§7Try refreshing the server list.";

            case ERROR_CONNECTION_FAILED:
                return "§c§lConnection Failed\n\n" +
                       "§7Failed to connect to '§f" + serverName + "§7'.\n\n" +
                       "§7Possible causes:\n" +
                       "§8• §7Network connectivity issues\n" +
                       "§8• §7Relay server is down\n" +
                       "§8• §7Firewall blocking connection\n\n" +
                       "§7Check your internet connection and try again.";

            case ERROR_INCOMPATIBLE:
                return "§c§lIncompatible Version\n\n" +
                       "§7Cannot join '§f" + serverName + "§7' - version mismatch.\n\n" +
                       "§7Your game version, mod loader, or modpack differs from the server.\n\n" +
                       "§7Make sure you have:\n" +
                       "§8• §7Same Minecraft version\n" +
                       "§8• §7Same mod loader (Fabric/Forge)\n" +
                       "§8• §7Same modpack (if applicable)";

            case ERROR_GENERIC:
            default:
                // A null message reads Unknown error. Only an exact leading "ERROR: " prefix of 7
                // characters is cut, so "ERROR: timeout" shows "timeout" while "error: timeout" is
                // kept whole.
                String cleanError = errorMessage != null ? errorMessage : "Unknown error";
                // Remove internal error markers
                if (cleanError.startsWith("ERROR: ")) {
                    cleanError = cleanError.substring(7);
                }
                return "§c§lConnection Error\n\n" +
                       "§7Failed to join '§f" + serverName + "§7'.\n\n" +
                       "§7Error: §f" + cleanError + "\n\n" +
                       "§7Please try again or contact the server host.";
        }
    }

    /**
     * Returns the text between the first "(" and the first ")" after it, so "Denied (invite_only)
     * (x)" gives "invite_only". If no ")" follows, indexOf gives -1, end > start fails, and the
     * whole message comes back. "a()" gives an empty string, which matches neither reason and
     * shows blank after Reason.
     */
    private String extractAuthReason(String message) {
        if (message == null) {
            return "Unknown reason";
        }

        // Try to extract text between parentheses
        if (message.contains("(")) {
            int start = message.indexOf('(');
            int end = message.indexOf(')', start);
            if (end > start) {
                return message.substring(start + 1, end);
            }
        }

        // Return the whole message if we can't parse it
        return message;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        // Draw error icon (simple text-based)
        String icon = getErrorIcon();
        int iconColor = getErrorColor();
        guiGraphics.m_280137_(this.f_96547_, icon, this.f_96543_ / 2, 60, iconColor);

        // Draw the message
        int messageY = 90;
        // messageLabel is only assigned in m_7856_, so this call throws NullPointerException if it
        // runs before that.
        this.messageLabel.m_6276_(guiGraphics, this.f_96543_ / 2, messageY);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private String getErrorIcon() {
        switch (errorType) {
            case ERROR_FULL:
                return "§l⚠";
            case ERROR_NOT_AUTHORIZED:
                return "§l🔒";
            case ERROR_NOT_FOUND:
                return "§l❌";
            case ERROR_CONNECTION_FAILED:
                return "§l⚡";
            case ERROR_INCOMPATIBLE:
                return "§l⚙";
            default:
                return "§l!";
        }
    }

    private int getErrorColor() {
        switch (errorType) {
            case ERROR_FULL:
                return 0xFFAA00; // Orange
            case ERROR_NOT_AUTHORIZED:
                return 0xFF5555; // Red
            case ERROR_NOT_FOUND:
                return 0xAA0000; // Dark red
            case ERROR_CONNECTION_FAILED:
                return 0xFF5555; // Red
            case ERROR_INCOMPATIBLE:
                return 0xFFAA00; // Orange
            default:
                return 0xFF5555; // Red
        }
    }

    @Override
    public void m_7379_() {
        // Makes the same call with parent as the Back button.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
