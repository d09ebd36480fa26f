/*
 * Lets a player pick or change a Tunnely username. The screen builds an input box and buttons,
 * checks the trimmed entry locally, then checks and saves it through SupabaseClient on a worker
 * thread. Network calls run off the screen's thread, and each result is posted back through
 * f_96541_.execute before it touches statusMessage, statusColor, isChecking or the button.
 * isFirstTime picks the labels and decides whether a Cancel button and a background pre-fill
 * exist, whether m_7379_ leaves, and whether success opens TunnelyMainScreen or returns to parent.
 * handleConfirm relies on m_7856_ having created usernameBox and confirmButton.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Screen for first-time username selection or username changes
 */
public class UsernameSelectionScreen extends Screen {
    
    /**
     * Screen shown again on Cancel, on an unchanged name, or after a successful change; after a
     * first-time save it is handed to TunnelyMainScreen instead.
     */
    private final Screen parent;
    private final boolean isFirstTime;
    private EditBox usernameBox;
    private Button confirmButton;
    /**
     * Drawn near the bottom by m_88315_ in statusColor; while it is empty nothing is drawn there.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    /**
     * True from the start of an availability check until its outcome is posted back; handleConfirm
     * ignores clicks while it is set.
     */
    private boolean isChecking = false;

    public UsernameSelectionScreen(Screen parent, boolean isFirstTime) {
        super(Component.m_237113_(isFirstTime ? "Choose Your Username" : "Change Username"));
        this.parent = parent;
        this.isFirstTime = isFirstTime;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Calculate centered positions
        int inputWidth = 200;
        int inputHeight = 20;
        int buttonWidth = 200;
        int buttonHeight = 20;
        // Left edge shared by the box and the buttons: half of f_96543_ minus half the 200 width,
        // so an f_96543_ of 400 gives 100.
        int centerX = this.f_96543_ / 2 - inputWidth / 2;
        int startY = this.f_96544_ / 2 - 40;

        // Username input box (what was typed stays when the screen is re-initialized)
        String typed = usernameBox != null ? usernameBox.m_94155_() : null;
        usernameBox = new EditBox(this.f_96547_, centerX, startY, inputWidth, inputHeight,
            Component.m_237113_("Username"));
        usernameBox.m_94199_(16);
        // Add hint text (greyed out placeholder)
        usernameBox.m_257771_(Component.m_237113_("Enter username"));

        // Pre-fill if changing username, loaded in the background unless the user has typed meanwhile
        if (typed != null) {
            usernameBox.m_94144_(typed);
        } else if (!isFirstTime) {
            // Worker thread because getOwnProfile is a network call. The result is posted back and
            // applied only if the box is still empty at that moment, so typed text is not
            // overwritten. The lambda reads the usernameBox field when it runs, so it fills
            // whichever box is current.
            new Thread(() -> {
                SupabaseClient supabase = new SupabaseClient();
                JsonObject profile = supabase.getOwnProfile();
                if (profile != null && profile.has("minecraft_name")) {
                    this.f_96541_.execute(() -> {
                        if (usernameBox.m_94155_().isEmpty()) {
                            usernameBox.m_94144_(profile.get("minecraft_name").getAsString());
                        }
                    });
                }
            }, "Tunnely-LoadUsername").start();
        }

        this.m_142416_(usernameBox);
        this.m_264313_(usernameBox);

        // Confirm button
        confirmButton = Button.m_253074_(Component.m_237113_(isFirstTime ? "Continue" : "Save"), button -> {
            handleConfirm();
        })
        .m_252987_(centerX, startY + 35, buttonWidth, buttonHeight)
        .m_253136_();

        this.m_142416_(confirmButton);

        // Add cancel button if changing username
        if (!isFirstTime) {
            this.m_142416_(
                Button.m_253074_(Component.m_237113_("Cancel"), button -> {
                    // Returns to parent without saving; it is built only when changing a name,
                    // matching m_7379_ and m_6913_.
                    this.f_96541_.m_91152_(parent);
                })
                .m_252987_(centerX, startY + 60, buttonWidth, buttonHeight)
                .m_253136_()
            );
        }
    }

    private void handleConfirm() {
        if (isChecking) {
            return; // Prevent double-click
        }

        // Trimmed first, so "  ab  " becomes "ab" with length 2 and fails the 3-character check.
        // Each failing check sets a red status and returns before any network call.
        String username = usernameBox.m_94155_().trim();

        // Validate username
        if (username.isEmpty()) {
            statusMessage = "§cPlease enter a username";
            statusColor = 0xFF5555;
            return;
        }

        if (username.length() < 3) {
            statusMessage = "§cUsername must be at least 3 characters";
            statusColor = 0xFF5555;
            return;
        }

        if (username.length() > 16) {
            statusMessage = "§cUsername must be 16 characters or less";
            statusColor = 0xFF5555;
            return;
        }

        // Check for invalid characters
        if (!username.matches("^[a-zA-Z0-9_]+$")) {
            statusMessage = "§cUsername can only contain letters, numbers, and underscores";
            statusColor = 0xFF5555;
            return;
        }

        // Check availability in background thread
        isChecking = true;
        confirmButton.f_93623_ = false;
        statusMessage = "§eChecking username availability...";
        statusColor = 0xFFFF55;

        new Thread(() -> {
            try {
                SupabaseClient supabase = new SupabaseClient();
                TunnelConfig config = TunnelConfig.getInstance();

                // Get existing profile to check if username is actually changing
                JsonObject currentProfile = supabase.getOwnProfile();
                String currentUsername = null;
                if (currentProfile != null && currentProfile.has("minecraft_name")) {
                    currentUsername = currentProfile.get("minecraft_name").getAsString();
                }

                // If username is the same as current, skip update
                if (currentUsername != null && currentUsername.equals(username)) {
                    this.f_96541_.execute(() -> {
                        statusMessage = "§aUsername unchanged";
                        statusColor = 0x55FF55;
                        isChecking = false;
                        confirmButton.f_93623_ = true;

                        // Close screen after brief delay
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                this.f_96541_.execute(() -> {
                                    this.f_96541_.m_91152_(parent);
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                    return;
                }

                boolean available = supabase.isUsernameAvailable(username);

                if (!available) {
                    this.f_96541_.execute(() -> {
                        statusMessage = "§cUsername is already taken";
                        statusColor = 0xFF5555;
                        isChecking = false;
                        confirmButton.f_93623_ = true;
                    });
                    return;
                }

                // Username is available, save it
                String userId = config.getSupabaseUserId();
                // Starts with the value from f_96541_.m_91094_() and is replaced by
                // f_91074_.m_20149_() whenever f_91074_ is non-null.
                String minecraftUuid = this.f_96541_.m_91094_().m_92545_();
                if (this.f_96541_.f_91074_ != null) {
                    minecraftUuid = this.f_96541_.f_91074_.m_20149_();
                }

                // userId comes from TunnelConfig; a false return leads to the retry message below.
                boolean success = supabase.createOrUpdateProfile(userId, username, minecraftUuid);

                if (success) {
                    this.f_96541_.execute(() -> {
                        statusMessage = "§aUsername set successfully!";
                        statusColor = 0x55FF55;
                        isChecking = false;

                        // Close screen and open main screen after a brief delay
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                this.f_96541_.execute(() -> {
                                    // A first-time success opens TunnelyMainScreen with parent
                                    // behind it instead of returning straight to parent.
                                    if (isFirstTime) {
                                        // First-time setup - open main screen
                                        this.f_96541_.m_91152_(new TunnelyMainScreen(parent));
                                    } else {
                                        // Username change - return to parent screen
                                        this.f_96541_.m_91152_(parent);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                } else {
                    this.f_96541_.execute(() -> {
                        statusMessage = "§cFailed to set username. Please try again.";
                        statusColor = 0xFF5555;
                        isChecking = false;
                        confirmButton.f_93623_ = true;
                    });
                }
            } catch (Exception e) {
                // Any exception thrown by the config or Supabase calls above lands here. Its
                // message is shown after "Error: " and the button is enabled again.
                System.err.println("[Tunnely] Error setting username: " + e.getMessage());
                e.printStackTrace();

                this.f_96541_.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF5555;
                    isChecking = false;
                    confirmButton.f_93623_ = true;
                });
            }
        }, "Tunnely-SetUsername").start();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Render background first (so it's behind UI elements)
        this.m_280273_(graphics);

        // Render buttons and widgets on top of background
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Draw title
        String title = isFirstTime ? "§6§lChoose Your Username" : "§6§lChange Username";
        graphics.m_280137_(this.f_96547_, title, this.f_96543_ / 2, 30, 0xFFFFFF);

        // Draw subtitle
        if (isFirstTime) {
            graphics.m_280137_(this.f_96547_, "§7Welcome! Please choose a username for Tunnely.",
                this.f_96543_ / 2, 60, 0xAAAAAA);
            graphics.m_280137_(this.f_96547_, "§7This will be visible to your friends.",
                this.f_96543_ / 2, 75, 0xAAAAAA);
        } else {
            graphics.m_280137_(this.f_96547_, "§7Enter your new username below.",
                this.f_96543_ / 2, 60, 0xAAAAAA);
        }

        // Draw requirements
        int requirementsY = this.f_96544_ / 2 + 30;
        graphics.m_280137_(this.f_96547_, "§8Requirements:", this.f_96543_ / 2, requirementsY, 0x555555);
        graphics.m_280137_(this.f_96547_, "§83-16 characters, letters/numbers/underscores only",
            this.f_96543_ / 2, requirementsY + 12, 0x555555);

        // Draw status message
        if (!statusMessage.isEmpty()) {
            graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, this.f_96544_ - 40, statusColor);
        }
    }

    @Override
    public void m_7379_() {
        // Don't allow closing on first-time setup
        if (!isFirstTime) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_6913_() {
        // Mirrors m_7379_: true only when changing a name.
        return !isFirstTime;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
