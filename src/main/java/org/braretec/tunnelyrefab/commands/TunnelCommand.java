/*
 * Registers the /tunnel command tree with Brigadier and implements each subcommand as a static
 * handler that replies through the command source in the context. Status, endpoint and help read
 * the TunnelManager singleton and reply at once. Login, register and the three start variants hand
 * the slow call to a named background thread, return 1 straight away and reply from that thread
 * once the outcome is known. Visibility and server name pass from the arguments through
 * parseVisibility into TunnelConfig, which keeps them only for dedicated servers so that later
 * plain starts and auto-start can reuse them.
 */
package org.braretec.tunnelyrefab.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;

/**
 * Command handler for /tunnel commands
 */
public class TunnelCommand {

    // Tab completion for email
    private static final SuggestionProvider<CommandSourceStack> EMAIL_SUGGESTIONS = (context, builder) -> {
        // Suggests a quoted placeholder because email is parsed with StringArgumentType.string(),
        // which accepts an @ only inside quotes. The suggestion is fixed and ignores whatever the
        // user has typed so far.
        builder.suggest("\"your-email@example.com\"", Component.m_237113_("Quote email due to @ symbol"));
        return builder.buildFuture();
    };

    // Tab completion for password
    private static final SuggestionProvider<CommandSourceStack> PASSWORD_SUGGESTIONS = (context, builder) -> {
        // Also quoted, so a password containing symbols or spaces is still read as a single string
        // argument rather than being cut short.
        builder.suggest("\"your-password\"", Component.m_237113_("Your account password"));
        return builder.buildFuture();
    };

    // Tab completion for visibility options
    private static final SuggestionProvider<CommandSourceStack> VISIBILITY_SUGGESTIONS = (context, builder) -> {
        // Offers the short words that parseVisibility accepts, not the API strings it maps them
        // to. Typing friends_only here would be rejected as invalid.
        builder.suggest("public", Component.m_237113_("\ud83c\udf10 Anyone can join - listed in public browser"));
        builder.suggest("friends", Component.m_237113_("\ud83d\udc65 Only friends can join"));
        builder.suggest("invite", Component.m_237113_("\ud83d\udd12 Most secure - invite only (default)"));
        return builder.buildFuture();
    };

    // Tab completion for server name
    private static final SuggestionProvider<CommandSourceStack> SERVER_NAME_SUGGESTIONS = (context, builder) -> {
        // Reads the saved name again on every completion request, so the first suggestion follows
        // any name saved by an earlier start. Because serverName is a greedy argument, a
        // suggestion that contains spaces is taken whole.
        TunnelConfig config = TunnelConfig.getInstance();
        builder.suggest(config.getSavedServerName(), Component.m_237113_("Current saved server name"));
        builder.suggest("My Awesome Server", Component.m_237113_("Example: custom server name"));
        return builder.buildFuture();
    };

    /**
     * Builds a single literal root. Argument nodes are nested, so login and register run only
     * after both email and password are given. The start branch can run with zero, one or two
     * arguments and calls a different handler at each depth. A bare autostart runs
     * autostartStatus, while the on and off literals have their own handlers. The
     * requires(m_6761_(2)) check is attached only to start, autostart and stop, so login and
     * register do their own check inside the handler.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("tunnel")
                // /tunnel status - Show tunnel status
                .then(Commands.m_82127_("status")
                    .executes(TunnelCommand::status)
                )

                // /tunnel menu - Open tunnel UI
                .then(Commands.m_82127_("menu")
                    .executes(TunnelCommand::openMenu)
                )

                // /tunnel login <email> <password>
                .then(Commands.m_82127_("login")
                    .then(Commands.m_82129_("email", StringArgumentType.string())
                        .suggests(EMAIL_SUGGESTIONS)
                        .then(Commands.m_82129_("password", StringArgumentType.string())
                            .suggests(PASSWORD_SUGGESTIONS)
                            .executes(TunnelCommand::login)
                        )
                    )
                )

                // /tunnel register <email> <password>
                .then(Commands.m_82127_("register")
                    .then(Commands.m_82129_("email", StringArgumentType.string())
                        .suggests(EMAIL_SUGGESTIONS)
                        .then(Commands.m_82129_("password", StringArgumentType.string())
                            .suggests(PASSWORD_SUGGESTIONS)
                            .executes(TunnelCommand::register)
                        )
                    )
                )

                // /tunnel start [visibility] [serverName] - Manually trigger tunnel launch
                .then(Commands.m_82127_("start")
                    .requires(source -> source.m_6761_(2)) // Operator permission
                    .executes(TunnelCommand::start)
                    .then(Commands.m_82129_("visibility", StringArgumentType.word())
                        .suggests(VISIBILITY_SUGGESTIONS)
                        .executes(TunnelCommand::startWithVisibility)
                        .then(Commands.m_82129_("serverName", StringArgumentType.greedyString())
                            .suggests(SERVER_NAME_SUGGESTIONS)
                            .executes(TunnelCommand::startWithVisibilityAndName)
                        )
                    )
                )

                // /tunnel autostart <on|off> - Auto-start tunnel on dedicated server
                .then(Commands.m_82127_("autostart")
                    .requires(source -> source.m_6761_(2)) // Operator permission
                    .then(Commands.m_82127_("on")
                        .executes(TunnelCommand::autostartOn)
                    )
                    .then(Commands.m_82127_("off")
                        .executes(TunnelCommand::autostartOff)
                    )
                    .executes(TunnelCommand::autostartStatus)
                )

                // /tunnel stop - Stop active tunnel
                .then(Commands.m_82127_("stop")
                    .requires(source -> source.m_6761_(2)) // Operator permission
                    .executes(TunnelCommand::stop)
                )

                // /tunnel endpoint - Get current public endpoint
                .then(Commands.m_82127_("endpoint")
                    .executes(TunnelCommand::endpoint)
                )

                // /tunnel help - Show help message
                .then(Commands.m_82127_("help")
                    .executes(TunnelCommand::help)
                )
        );
    }

    /**
     * Takes one TunnelStatus snapshot at the top, so every printed line describes the same moment
     * even if the tunnel changes while the report is being built.
     */
    private static int status(CommandContext<CommandSourceStack> context) {
        TunnelManager.TunnelStatus status = TunnelManager.getInstance().getStatus();

        context.getSource().m_288197_(() -> Component.m_237113_("\u00a76=== Tunnely Status ==="), false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7eAuthenticated: " + (status.authenticated ? "\u00a7aYes" : "\u00a7cNo")), false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7eTunnel Connected: " + (status.connected ? "\u00a7aYes" : "\u00a7cNo")), false);

        // The endpoint and session lines are skipped when their fields are null, so a disconnected
        // status prints only the two yes/no lines.
        if (status.publicEndpoint != null) {
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a7ePublic Endpoint: \u00a7b" + status.publicEndpoint), false);
        }

        if (status.sessionId != null) {
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a7eSession ID: \u00a77" + status.sessionId), false);
        }

        // Returns 1 even when not authenticated or connected, because the report itself is the
        // result.
        return 1;
    }

    /**
     * Only prints a hint and opens nothing. The first message needs both a non-null m_81373_() and
     * a true m_129792_(); every other source gets the second message.
     */
    private static int openMenu(CommandContext<CommandSourceStack> context) {
        // Check if player is in a world (playing the game)
        if (context.getSource().m_81373_() != null && context.getSource().m_81377_().m_129792_()) {
            // A player in a single-player world (the client's own server) - point to the menu key
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Press \u00a7bU \u00a7eor use this command to open the menu"), false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] This command must be used from the client. Press \u00a7bU \u00a7eto open the menu."), false);
        }

        return 1;
    }

    private static int login(CommandContext<CommandSourceStack> context) {
        String email = StringArgumentType.getString(context, "email");
        String password = StringArgumentType.getString(context, "password");

        // Check if this is a dedicated server
        boolean isDedicatedServer = !context.getSource().m_81377_().m_129792_();
        // The permission result matters only when the server check marks a dedicated server.
        // Elsewhere any source may log in, and only the dedicated-without-permission case is
        // refused with 0.
        boolean hasOp = context.getSource().m_6761_(2);

        // For dedicated server without OP, show error
        if (isDedicatedServer && !hasOp) {
            context.getSource().m_81352_(Component.m_237113_("\u00a7c[Tunnely] Commands on multiplayer servers modify the SERVER's config, not yours!"));
            context.getSource().m_81352_(Component.m_237113_("\u00a7e[Tunnely] To login to YOUR account, press \u00a7bU \u00a7eto open the Tunnely menu instead."));
            return 0;
        }

        // The two branches differ only in wording, and both go on to log in the same way.
        if (isDedicatedServer && hasOp) {
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Logging in to the SERVER's account..."), false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Logging in..."), false);
        }

        // Attempt login
        new Thread(() -> {
            // The login call blocks, so it runs on the Tunnely-Login thread. Its reply is sent
            // later from that thread through the captured context.
            SupabaseClient.AuthResult result = TunnelManager.getInstance().login(email, password);

            if (result.success) {
                context.getSource().m_288197_(() -> Component.m_237113_("\u00a7a[Tunnely] Login successful! User ID: " + result.userId), false);
            } else {
                context.getSource().m_81352_(Component.m_237113_("\u00a7c[Tunnely] Login failed: " + result.error));
            }
        }, "Tunnely-Login").start();

        // Returns 1 as soon as the thread starts, so a failed login shows up only as a message and
        // never in the command's result value.
        return 1;
    }

    private static int register(CommandContext<CommandSourceStack> context) {
        String email = StringArgumentType.getString(context, "email");
        String password = StringArgumentType.getString(context, "password");

        // Get Minecraft UUID if player
        String minecraftUuid = "";
        // The UUID stays as the empty string when the source has no m_81373_() value, and it is
        // passed to register unchanged.
        if (context.getSource().m_81373_() != null) {
            minecraftUuid = context.getSource().m_81373_().m_20149_();
        }

        // Check if this is a dedicated server
        boolean isDedicatedServer = !context.getSource().m_81377_().m_129792_();
        // Follows the same gate as login: permission is required only where the server check marks
        // a dedicated server.
        boolean hasOp = context.getSource().m_6761_(2);

        // For dedicated server without OP, show error
        if (isDedicatedServer && !hasOp) {
            context.getSource().m_81352_(Component.m_237113_("\u00a7c[Tunnely] Commands on multiplayer servers modify the SERVER's config, not yours!"));
            context.getSource().m_81352_(Component.m_237113_("\u00a7e[Tunnely] To register YOUR account, press \u00a7bU \u00a7eto open the Tunnely menu instead."));
            return 0;
        }

        if (isDedicatedServer && hasOp) {
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Registering the SERVER's account..."), false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Registering account..."), false);
        }

        // Attempt registration
        String finalUuid = minecraftUuid;
        // finalUuid exists because a lambda may capture only effectively final locals, and
        // minecraftUuid is reassigned above.
        new Thread(() -> {
            SupabaseClient.AuthResult result = TunnelManager.getInstance().register(email, password, finalUuid);

            if (result.success) {
                context.getSource().m_288197_(() -> Component.m_237113_("\u00a7a[Tunnely] Registration successful! User ID: " + result.userId), false);
            } else {
                context.getSource().m_81352_(Component.m_237113_("\u00a7c[Tunnely] Registration failed: " + result.error));
            }
        }, "Tunnely-Register").start();

        return 1;
    }

    /**
     * Handles a bare /tunnel start. Its settings are chosen inside the thread from the server
     * check, and it never writes to the config.
     */
    private static int start(CommandContext<CommandSourceStack> context) {
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Starting tunnel..."), false);

        // Run tunnel initialization in background thread
        new Thread(() -> {
            // Check if this is a dedicated server and load saved visibility
            boolean isDedicatedServer = !context.getSource().m_81377_().m_129792_();
            TunnelConfig config = TunnelConfig.getInstance();
            // A dedicated server reuses the saved visibility and name. Any other server uses the
            // fixed defaults invite_only and Minecraft Server, whatever was saved earlier.
            String visibility = isDedicatedServer ? config.getSavedVisibility() : "invite_only";
            String serverName = isDedicatedServer ? config.getSavedServerName() : "Minecraft Server";

            // Initialize tunnel with saved or default settings
            boolean success = TunnelManager.getInstance().initializeTunnel(
                context.getSource().m_81377_(),
                visibility,
                serverName
            );

            if (success) {
                context.getSource().m_288197_(() -> Component.m_237113_("\u00a7a[Tunnely] Tunnel started successfully!"), false);
                // The chosen settings are echoed only on dedicated servers, since elsewhere they
                // are always the fixed defaults.
                if (isDedicatedServer) {
                    context.getSource().m_288197_(() -> Component.m_237113_("\u00a77Visibility: \u00a7b" + visibility + " \u00a77| Server name: \u00a7b" + serverName), false);
                }
            } else {
                context.getSource().m_81352_(Component.m_237113_("\u00a7c[Tunnely] Failed to start tunnel. Check console for details."));
            }
        }, "Tunnely-Start-Command").start();

        // Returns before initializeTunnel finishes, so the result value says nothing about whether
        // the tunnel actually started.
        return 1;
    }

    /**
     * Start tunnel with custom visibility
     */
    private static int startWithVisibility(CommandContext<CommandSourceStack> context) {
        String visibilityArg = StringArgumentType.getString(context, "visibility");
        // Invalid visibility makes the command fail with 0 before any thread starts. For example,
        // "Friends" is lowercased to friends and becomes friends_only.
        String visibility = parseVisibility(visibilityArg);

        if (visibility == null) {
            context.getSource().m_81352_(Component.m_237113_("\u00a7c[Tunnely] Invalid visibility. Use: public, friends, or invite"));
            return 0;
        }

        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Starting tunnel..."), false);

        new Thread(() -> {
            boolean isDedicatedServer = !context.getSource().m_81377_().m_129792_();
            TunnelConfig config = TunnelConfig.getInstance();
            // The server name is not an argument here, so it is the saved name on a dedicated
            // server or the default elsewhere.
            String serverName = isDedicatedServer ? config.getSavedServerName() : "Minecraft Server";

            // Save visibility for dedicated server
            if (isDedicatedServer) {
                // The mapped API string is stored, so a later plain start or auto-start reads
                // friends_only, not friends. Saving happens before initializeTunnel, so the
                // setting stays even if the launch fails.
                config.setSavedVisibility(visibility);
            }

            boolean success = TunnelManager.getInstance().initializeTunnel(
                context.getSource().m_81377_(),
                visibility,
                serverName
            );

            if (success) {
                context.getSource().m_288197_(() -> Component.m_237113_("\u00a7a[Tunnely] Tunnel started successfully!"), false);
                // Unlike the plain start, the settings are echoed on every server because the user
                // chose the visibility.
                context.getSource().m_288197_(() -> Component.m_237113_("\u00a77Visibility: \u00a7b" + visibility + " \u00a77| Server name: \u00a7b" + serverName), false);
                if (isDedicatedServer) {
                    context.getSource().m_288197_(() -> Component.m_237113_("\u00a77Settings saved! Use \u00a7e/tunnel autostart on \u00a77to enable auto-start."), false);
                }
            } else {
                context.getSource().m_81352_(Component.m_237113_("\u00a7c[Tunnely] Failed to start tunnel. Check console for details."));
            }
        }, "Tunnely-Start-Command").start();

        return 1;
    }

    /**
     * Start tunnel with custom visibility and server name
     */
    private static int startWithVisibilityAndName(CommandContext<CommandSourceStack> context) {
        String visibilityArg = StringArgumentType.getString(context, "visibility");
        String visibility = parseVisibility(visibilityArg);
        // serverName is greedy and takes the rest of the input. For example, /tunnel start public
        // My Awesome Server gives visibility public and the name My Awesome Server.
        String serverName = StringArgumentType.getString(context, "serverName");

        // The name is read before visibility is checked, but an invalid visibility still stops the
        // command before anything is saved or started.
        if (visibility == null) {
            context.getSource().m_81352_(Component.m_237113_("\u00a7c[Tunnely] Invalid visibility. Use: public, friends, or invite"));
            return 0;
        }

        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Starting tunnel..."), false);

        new Thread(() -> {
            boolean isDedicatedServer = !context.getSource().m_81377_().m_129792_();
            TunnelConfig config = TunnelConfig.getInstance();

            // Save visibility and server name for dedicated server
            if (isDedicatedServer) {
                // Both values are saved before the launch attempt. On a non-dedicated server the
                // given name is used for this launch only and never stored.
                config.setSavedVisibility(visibility);
                config.setSavedServerName(serverName);
            }

            boolean success = TunnelManager.getInstance().initializeTunnel(
                context.getSource().m_81377_(),
                visibility,
                serverName
            );

            if (success) {
                context.getSource().m_288197_(() -> Component.m_237113_("\u00a7a[Tunnely] Tunnel started successfully!"), false);
                context.getSource().m_288197_(() -> Component.m_237113_("\u00a77Visibility: \u00a7b" + visibility + " \u00a77| Server name: \u00a7b" + serverName), false);
                if (isDedicatedServer) {
                    context.getSource().m_288197_(() -> Component.m_237113_("\u00a77Settings saved! Use \u00a7e/tunnel autostart on \u00a77to enable auto-start."), false);
                }
            } else {
                context.getSource().m_81352_(Component.m_237113_("\u00a7c[Tunnely] Failed to start tunnel. Check console for details."));
            }
        }, "Tunnely-Start-Command").start();

        return 1;
    }

    /**
     * Unlike start, this calls shutdownTunnel on the command's own thread. It prints the stopped
     * message without checking whether a tunnel was active.
     */
    private static int stop(CommandContext<CommandSourceStack> context) {
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Stopping tunnel..."), false);
        TunnelManager.getInstance().shutdownTunnel();
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7a[Tunnely] Tunnel stopped"), false);
        return 1;
    }

    private static int endpoint(CommandContext<CommandSourceStack> context) {
        // Asks for the endpoint once, so the null check and the printed value refer to the same
        // string.
        String endpoint = TunnelManager.getInstance().getPublicEndpoint();

        if (endpoint != null) {
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Public Endpoint: \u00a7b" + endpoint), false);
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a77Share this address with your friends to let them join!"), false);
        } else {
            // Even in this branch the command returns 1, so having no tunnel is reported only as a
            // message.
            context.getSource().m_81352_(Component.m_237113_("\u00a7c[Tunnely] No active tunnel. Use /tunnel start to create one."));
        }

        return 1;
    }

    /**
     * Fixed text only. The visibility words it lists match exactly the ones parseVisibility
     * accepts.
     */
    private static int help(CommandContext<CommandSourceStack> context) {
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a76=== Tunnely Commands ==="), false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e/tunnel status \u00a77- Show tunnel status"), false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e/tunnel menu \u00a77- Open Tunnely UI (or press U)"), false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e/tunnel login \"email@example.com\" <password> \u00a77- Login"), false);
        context.getSource().m_288197_(() -> Component.m_237113_("  \u00a77(Quote email due to @ symbol)"), false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e/tunnel register \"email@example.com\" <password> \u00a77- Register"), false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e/tunnel start [visibility] [name] \u00a77- Start tunnel"), false);
        context.getSource().m_288197_(() -> Component.m_237113_("  \u00a77Visibility: \u00a7bpublic\u00a77, \u00a7bfriends\u00a77, \u00a7binvite \u00a77(default)"), false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e/tunnel autostart [on|off] \u00a77- Auto-start (dedicated servers)"), false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e/tunnel stop \u00a77- Stop tunnel"), false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e/tunnel endpoint \u00a77- Show public endpoint"), false);
        return 1;
    }

    private static int autostartOn(CommandContext<CommandSourceStack> context) {
        boolean isDedicatedServer = !context.getSource().m_81377_().m_129792_();
        // Refuses with 0 unless the server check marks a dedicated server, so other servers never
        // get the flag set through this command.
        if (!isDedicatedServer) {
            context.getSource().m_81352_(Component.m_237113_("\u00a7c[Tunnely] Auto-start is only available for dedicated servers"));
            return 0;
        }

        TunnelConfig config = TunnelConfig.getInstance();
        config.setAutoStartTunnel(true);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7a[Tunnely] Auto-start enabled!"), false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a77Tunnel will automatically start when server starts"), false);
        // Echoes whatever TunnelConfig currently holds, which is the values saved by the last
        // start given a visibility or name.
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a77Visibility: \u00a7b" + config.getSavedVisibility() + " \u00a77| Server name: \u00a7b" + config.getSavedServerName()), false);
        return 1;
    }

    /**
     * Has no server check, so it clears the flag on any server and returns 1.
     */
    private static int autostartOff(CommandContext<CommandSourceStack> context) {
        TunnelConfig config = TunnelConfig.getInstance();
        config.setAutoStartTunnel(false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Auto-start disabled"), false);
        return 1;
    }

    private static int autostartStatus(CommandContext<CommandSourceStack> context) {
        boolean isDedicatedServer = !context.getSource().m_81377_().m_129792_();
        TunnelConfig config = TunnelConfig.getInstance();

        // Unlike autostartOn, a non-dedicated server gets an informational line and a result of 1
        // instead of a failure.
        if (!isDedicatedServer) {
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Auto-start: \u00a77Only available for dedicated servers"), false);
            return 1;
        }

        // The flag is read once, so the status line and the follow-up line always agree.
        boolean enabled = config.isAutoStartTunnel();
        context.getSource().m_288197_(() -> Component.m_237113_("\u00a7e[Tunnely] Auto-start: " + (enabled ? "\u00a7aEnabled" : "\u00a7cDisabled")), false);
        if (enabled) {
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a77Visibility: \u00a7b" + config.getSavedVisibility() + " \u00a77| Server name: \u00a7b" + config.getSavedServerName()), false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237113_("\u00a77Use \u00a7e/tunnel autostart on \u00a77to enable"), false);
        }
        return 1;
    }

    /**
     * Parse visibility argument to API string
     */
    private static String parseVisibility(String arg) {
        // Lowercases first, so PUBLIC and Public both match. The mapping is public to public,
        // friends to friends_only and invite to invite_only. Any other word, including the API
        // strings themselves, returns null, which both callers turn into a 0 result.
        switch (arg.toLowerCase()) {
            case "public":
                return "public";
            case "friends":
                return "friends_only";
            case "invite":
                return "invite_only";
            default:
                return null;
        }
    }
}
