/*
 * Shows one shared world's details and lets the player rate it, read and post comments, and
 * download it into the local saves folder. Setup builds the widgets and starts background loads
 * for the rating and comments. Every network call runs on its own thread and hands its result back
 * through the client's execute, so the screen's fields are only changed there. Rendering lays
 * content out top to bottom from a scroll-adjusted start, and the scroll handler clamps against
 * the maximum the last render computed. A download must first pass a safety check, which may block
 * it or route it through a warning popup.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.braretec.tunnelyrefab.worlds.ContentModerator;
import org.braretec.tunnelyrefab.worlds.ImageLoader;
import org.braretec.tunnelyrefab.worlds.WorldComment;
import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.ui.DownloadProtection;

/**
 * Detailed view for a single world with comments and ratings
 */
public class WorldDetailsScreen extends Screen {
    private final Screen parent;
    private final WorldInfo world;
    private final WorldManager worldManager;
    /**
     * Guards downloadWorld against a second start; set before the worker thread starts and cleared
     * on the client thread when it ends, whether the download succeeded, failed or threw.
     */
    private boolean downloading = false;
    /**
     * Drawn above the bottom widgets whenever non-empty; the § codes prefixed elsewhere colour it
     * red or green.
     */
    private String statusMessage = "";
    private int downloadProgress = 0;
    /**
     * 0 until loadUserRating or a successful rateWorld sets it, so every star starts out empty.
     */
    private int userRating = 0;
    /**
     * Replaced wholesale, never mutated, by the loader's client-thread callback; rendering reads
     * it every frame.
     */
    private List<WorldComment> comments = new ArrayList<>();
    private EditBox commentBox;
    /**
     * Keeps the five star buttons in order so loadUserRating can relabel them in place once the
     * rating arrives.
     */
    private final List<Button> starButtons = new ArrayList<>();
    private int scrollOffset = 0; // Vertical scroll position
    /**
     * Recomputed on every render and used by the scroll handler as its upper clamp, so it trails
     * layout changes by one frame.
     */
    private int maxScrollOffset = 0; // Maximum scroll offset
    /**
     * Vertical pixels reserved per comment; drives the panel height, how many comments are drawn,
     * the separator position and the scroll extent.
     */
    private static final int COMMENT_HEIGHT = 50;
    
    public WorldDetailsScreen(Screen parent, WorldInfo world) {
        super(Component.m_237113_("World Details"));
        this.parent = parent;
        this.world = world;
        // Each screen gets its own WorldManager, which all the background threads below share.
        this.worldManager = new WorldManager();
    }
    
    @Override
    protected void m_7856_() {
        // Runs on every initialisation, including the one rateWorld triggers, so all widgets are
        // rebuilt from scratch and both loads below restart each time.
        super.m_7856_();
        int centerX = this.f_96543_ / 2;
        
        // Load user's existing rating
        loadUserRating();
        
        // Load comments
        loadComments();
        
        // Comment box
        commentBox = new EditBox(this.f_96547_, centerX - 200, this.f_96544_ - 60, 340, 20, 
            Component.m_237113_("Write a comment..."));
        // Caps typed input at 500 characters.
        commentBox.m_94199_(500);
        this.m_142416_(commentBox);
        
        // Post comment button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Post"),
            button -> postComment()
        ).m_252987_(centerX + 145, this.f_96544_ - 60, 55, 20).m_253136_());
        
        // Rating buttons (1-5 stars)
        starButtons.clear();
        // Button i sits at centerX - 60 + (i - 1) * 25, so the five 20-pixel stars span centerX -
        // 60 to centerX + 60; each label is filled or empty from whatever userRating holds right
        // now.
        for (int i = 1; i <= 5; i++) {
            // Copied into a final local so each lambda captures its own star value.
            final int rating = i;
            starButtons.add(this.m_142416_(Button.m_253074_(
                Component.m_237113_(i <= userRating ? "★" : "☆"),
                button -> rateWorld(rating)
            ).m_252987_(centerX - 60 + (i - 1) * 25, this.f_96544_ - 35, 20, 20).m_253136_()));
        }
        
        // Download button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("⬇ Download"),
            button -> downloadWorld()
        ).m_252987_(this.f_96543_ - 110, 10, 100, 20).m_253136_());
        
        // Back button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("← Back"),
            button -> this.f_96541_.m_91152_(parent)
        ).m_252987_(10, 10, 80, 20).m_253136_());
    }
    
    private void loadComments() {
        // The fetch of up to 20 comments runs off the client thread; only the list swap is posted
        // back to it.
        new Thread(() -> {
            List<WorldComment> loadedComments = worldManager.getComments(world.getId(), 20);
            this.f_96541_.execute(() -> {
                comments = loadedComments;
            });
        }).start();
    }
    
    private void postComment() {
        // Leading and trailing blanks are dropped before the emptiness and moderation checks and
        // before posting.
        String commentText = commentBox.m_94155_().trim();
        if (commentText.isEmpty()) {
            statusMessage = "§cComment cannot be empty";
            return;
        }
        
        // Check for inappropriate content
        if (!ContentModerator.quickCheck(commentText)) {
            statusMessage = "§cComment contains inappropriate content";
            return;
        }
        
        // Set before the thread starts so feedback is immediate; the callback overwrites it with
        // the outcome.
        statusMessage = "Posting comment...";
        new Thread(() -> {
            WorldManager.CommentResult result = worldManager.postComment(world.getId(), commentText);
            this.f_96541_.execute(() -> {
                if (result.isSuccess()) {
                    statusMessage = "§aComment posted successfully!";
                    // The box is cleared and the list refetched only on success, so a failed post
                    // keeps the text for another try.
                    commentBox.m_94144_("");
                    loadComments(); // Reload comments
                } else {
                    statusMessage = "§c" + result.getMessage();
                }
            });
        }).start();
    }
    
    private void loadUserRating() {
        new Thread(() -> {
            int rating = worldManager.getUserRating(world.getId());
            this.f_96541_.execute(() -> {
                userRating = rating;
                // The stars were made before the rating arrived
                for (int i = 1; i <= starButtons.size(); i++) {
                    // Relabels the existing buttons rather than rebuilding the screen, looping
                    // over starButtons.size() so it matches however many buttons exist.
                    starButtons.get(i - 1).m_93666_(Component.m_237113_(i <= userRating ? "★" : "☆"));
                }
            });
        }).start();
    }
    
    private void rateWorld(int rating) {
        new Thread(() -> {
            // Only a successful server call changes userRating; on failure the stars keep their
            // previous state.
            boolean success = worldManager.rateWorld(world.getId(), rating);
            this.f_96541_.execute(() -> {
                if (success) {
                    // The stars are then redrawn by re-running init, which rebuilds every widget
                    // from the new userRating, replaces the comment box with an empty one and
                    // restarts the rating and comment loads.
                    userRating = rating;
                    statusMessage = "§aRated " + rating + " stars!";
                    // Refresh the screen to update star display
                    this.m_6575_(this.f_96541_, this.f_96543_, this.f_96544_);
                } else {
                    statusMessage = "§cFailed to rate world";
                }
            });
        }).start();
    }
    
    private void downloadWorld() {
        // Ignored while a download is already running.
        if (downloading) return;
        
        // Check if the download is blocked or needs a warning
        DownloadProtection.DownloadCheckResult check = DownloadProtection.checkDownloadSafety(world);
        
        // A blocked world opens a red popup with no action, so the download never starts; both
        // popups get this screen for their two screen arguments.
        if (check.isBlocked()) {
            this.f_96541_.m_91152_(new WarningPopupScreen(
                this,
                this,
                check.getTitle(),
                check.getMessage(),
                0xFF5555, // Red
                null // No action on block
            ));
            return;
        }
        
        // A warning opens an orange popup whose callback starts the download; with neither flag
        // set the download starts straight away.
        if (check.isWarning()) {
            // Show warning popup
            this.f_96541_.m_91152_(new WarningPopupScreen(
                this,
                this,
                check.getTitle(),
                check.getMessage(),
                0xFFAA00, // Orange
                () -> proceedWithDownload()
            ));
        } else {
            // No warning, proceed with download
            proceedWithDownload();
        }
    }
    
    private void proceedWithDownload() {
        // Set on the client thread before the worker starts, so a second click is rejected
        // immediately.
        downloading = true;
        statusMessage = "Downloading...";
        downloadProgress = 0;
        
        new Thread(() -> {
            try {
                // A relative path, resolved against the process's working directory.
                Path savesDir = Paths.get("saves");
                WorldManager.DownloadResult result = worldManager.downloadWorld(
                    world.getId(),
                    savesDir,
                    (progress, currentFile) -> {
                        // Progress callbacks come from the download's thread, so each update is
                        // posted to the client thread; the file name passed alongside is not used.
                        this.f_96541_.execute(() -> {
                            downloadProgress = progress;
                            statusMessage = "Downloading... " + progress + "%";
                        });
                    }
                );
                
                this.f_96541_.execute(() -> {
                    downloading = false;
                    if (result.isSuccess()) {
                        // After a success a separate thread waits three seconds and then returns
                        // to the parent, but only if this screen is still the one shown, so a
                        // player who has moved elsewhere is not pulled back.
                        statusMessage = "§a✓ Downloaded to: " + result.getWorldFolderName();
                        // Auto-return to the previous screen after 3 seconds
                        new Thread(() -> {
                            try {
                                Thread.sleep(3000);
                                this.f_96541_.execute(() -> {
                                    if (this.f_96541_.f_91080_ == this) this.f_96541_.m_91152_(parent);
                                });
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                        }).start();
                    } else {
                        statusMessage = "§c✗ " + result.getMessage();
                    }
                });
            } catch (Exception e) {
                // Any exception from the download call is reported like a failed result and also
                // clears the downloading flag.
                this.f_96541_.execute(() -> {
                    downloading = false;
                    statusMessage = "§cDownload failed: " + e.getMessage();
                });
            }
        }).start();
    }
    
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then content, and widgets last through the super call at the end so
        // they draw on top.
        this.m_280273_(guiGraphics);
        
        // Title
        guiGraphics.m_280137_(this.f_96547_, "🌍 World Details", this.f_96543_ / 2, 15, 0xFFFFFF);
        
        int centerX = this.f_96543_ / 2;
        // Everything from the screenshot to the comments panel is placed relative to this, so
        // scrolling moves it as one block while the title, buttons, status and progress bar stay
        // fixed.
        int startY = 40 - scrollOffset; // Apply scroll offset
        
        // Screenshot
        if (world.hasScreenshot()) {
            // A 256 by 144 image, centred, with a one-pixel white border drawn as four thin
            // rectangles just outside it.
            int screenshotWidth = 256;
            int screenshotHeight = 144;
            int screenshotX = centerX - screenshotWidth / 2;
            int screenshotY = startY;
            
            // Load and render actual screenshot
            ResourceLocation screenshot = ImageLoader.loadImage(world.getScreenshotUrl());
            
            // Reset shader color before rendering screenshot
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            
            // Full opacity for actual screenshots
            guiGraphics.m_280163_(screenshot, screenshotX, screenshotY, 
                          0.0F, 0.0F, screenshotWidth, screenshotHeight, 
                          screenshotWidth, screenshotHeight);
            
            // Border
            guiGraphics.m_280509_(screenshotX - 1, screenshotY - 1, screenshotX + screenshotWidth + 1, screenshotY, 0xFFFFFFFF);
            guiGraphics.m_280509_(screenshotX - 1, screenshotY + screenshotHeight, screenshotX + screenshotWidth + 1, screenshotY + screenshotHeight + 1, 0xFFFFFFFF);
            guiGraphics.m_280509_(screenshotX - 1, screenshotY, screenshotX, screenshotY + screenshotHeight, 0xFFFFFFFF);
            guiGraphics.m_280509_(screenshotX + screenshotWidth, screenshotY, screenshotX + screenshotWidth + 1, screenshotY + screenshotHeight, 0xFFFFFFFF);
            
            // With a screenshot every later row shifts down 159 pixels.
            startY += screenshotHeight + 15;
        }
        
        // World name and badges
        String nameText = world.getName();
        if (world.isVerified()) nameText = "✓ " + nameText;
        // Featured is prefixed after verified, so a world with both reads star, tick, name.
        if (world.isFeatured()) nameText = "⭐ " + nameText;
        guiGraphics.m_280137_(this.f_96547_, nameText, centerX, startY, 0xFFFFFF);
        
        // Author
        guiGraphics.m_280137_(this.f_96547_, "§7by " + world.getAuthorUsername(), 
            centerX, startY + 15, 0xAAAAAA);
        
        // Rating and downloads
        String ratingText = world.getFormattedRating();
        guiGraphics.m_280137_(this.f_96547_, ratingText, centerX, startY + 30, 0xFFFF55);
        
        String statsText = "§7📥 " + world.getFormattedDownloadCount() + 
            " downloads | 💾 " + world.getFormattedFileSize();
        guiGraphics.m_280137_(this.f_96547_, statsText, centerX, startY + 50, 0xAAAAAA);
        
        // Minecraft version
        String versionText = "§7🎮 Minecraft " + world.getMinecraftVersion() + 
            " | \ud83c\udfd7 " + world.getWorldType();
        guiGraphics.m_280137_(this.f_96547_, versionText, centerX, startY + 65, 0xAAAAAA);
        
        // Tags
        if (!world.getTags().isEmpty()) {
            // Tags take offsets 85 and 100; the description still starts at 115 whether or not
            // tags are shown.
            int tagY = startY + 85;
            guiGraphics.m_280137_(this.f_96547_, "§7Tags:", centerX, tagY, 0xAAAAAA);
            
            StringBuilder tagsStr = new StringBuilder();
            for (String tag : world.getTags()) {
                // Each tag is bracketed with a trailing space, so tags a and b give "[a] [b] ".
                tagsStr.append("[").append(tag).append("] ");
            }
            guiGraphics.m_280137_(this.f_96547_, "§7" + tagsStr.toString(), 
                centerX, tagY + 15, 0x888888);
        }
        
        // Description box
        int descY = startY + 115;
        guiGraphics.m_280137_(this.f_96547_, "§7Description:", centerX, descY, 0xAAAAAA);
        
        int boxX = centerX - 200;
        int boxY = descY + 15;
        int boxWidth = 400;
        int boxHeight = 60;
        
        // Description box background
        guiGraphics.m_280509_(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0x80202020);
        guiGraphics.m_280509_(boxX, boxY, boxX + boxWidth, boxY + 1, 0xFF404040);
        guiGraphics.m_280509_(boxX, boxY + boxHeight - 1, boxX + boxWidth, boxY + boxHeight, 0xFF404040);
        
        // Description text (word wrapped)
        String description = world.getDescription();
        if (!description.isEmpty()) {
            // Wrapped to the box width minus 5-pixel padding on each side; only the first four
            // lines are drawn, at 12-pixel spacing, the last starting at boxY + 41 inside the
            // 60-pixel box.
            String[] lines = wrapText(description, boxWidth - 10);
            int lineY = boxY + 5;
            for (int i = 0; i < Math.min(lines.length, 4); i++) {
                guiGraphics.m_280488_(this.f_96547_, "§7" + lines[i], boxX + 5, lineY, 0xAAAAAA);
                lineY += 12;
            }
        } else {
            guiGraphics.m_280488_(this.f_96547_, "§7No description provided", boxX + 5, boxY + 5, 0x888888);
        }
        
        // Created date
        guiGraphics.m_280137_(this.f_96547_, "§7Uploaded: " + world.getFormattedCreatedAt(), 
            centerX, descY + boxHeight + 15, 0x888888);
        
        // Comments section
        int commentsY = descY + boxHeight + 35;
        guiGraphics.m_280137_(this.f_96547_, "§7💬 Comments (" + comments.size() + ")", 
            centerX, commentsY, 0xFFFFFF);
        
        // Render comments panel
        int commentBoxY = commentsY + 20;
        int availableHeight = this.f_96544_ - commentBoxY - 70; // Leave space for comment box
        // The panel grows 50 pixels per comment with a 150 floor, then is capped by the space
        // above the bottom widgets; three comments ask for max(150, 160) = 160 pixels.
        int commentBoxHeight = Math.min(availableHeight, Math.max(150, comments.size() * COMMENT_HEIGHT + 10)); // grows to hold every comment
        
        // Comments background
        guiGraphics.m_280509_(boxX, commentBoxY, boxX + boxWidth, commentBoxY + commentBoxHeight, 0x80101010);
        guiGraphics.m_280509_(boxX, commentBoxY, boxX + boxWidth, commentBoxY + 1, 0xFF404040);
        guiGraphics.m_280509_(boxX, commentBoxY + commentBoxHeight - 1, boxX + boxWidth, commentBoxY + commentBoxHeight, 0xFF404040);
        
        // Enable clipping for comments
        guiGraphics.m_280588_(boxX, commentBoxY, boxX + boxWidth, commentBoxY + commentBoxHeight);
        
        if (comments.isEmpty()) {
            guiGraphics.m_280137_(this.f_96547_, "§7No comments yet. Be the first to comment!", 
                centerX, commentBoxY + commentBoxHeight / 2 - 5, 0x888888);
        } else {
            // Render comments
            int yOffset = commentBoxY + 5;
            // One more than fully fits, so a partly visible last comment is still drawn and cut by
            // the clip; a 160-pixel panel gives 160 / 50 + 1 = 4.
            int visibleComments = commentBoxHeight / COMMENT_HEIGHT + 1;
            
            for (int i = 0; i < Math.min(comments.size(), visibleComments); i++) {
                WorldComment comment = comments.get(i);
                renderComment(guiGraphics, comment, boxX + 5, yOffset, boxWidth - 10);
                yOffset += COMMENT_HEIGHT;
            }
        }
        
        // Ends the clipping begun above; it must come before the status, progress bar and widgets
        // or they would be cut too.
        guiGraphics.m_280618_();
        
        // Calculate max scroll
        int totalContentHeight = scrollOffset + commentsY + 20 + (comments.size() * COMMENT_HEIGHT) + 100;
        // Adding scrollOffset back cancels the offset built into commentsY, so the extent does not
        // depend on the current scroll. Without a screenshot commentsY + scrollOffset is 250; four
        // comments on a 480-pixel screen give 250 + 20 + 200 + 100 = 570 and a maximum of 570 -
        // 480 + 100 = 190.
        maxScrollOffset = Math.max(0, totalContentHeight - this.f_96544_ + 100);
        
        // Status message
        if (!statusMessage.isEmpty()) {
            guiGraphics.m_280137_(this.f_96547_, statusMessage, centerX, this.f_96544_ - 80, 0xFFFFFF);
        }
        
        // Download progress bar
        if (downloading && downloadProgress > 0) {
            // Drawn only after some progress has arrived; the fill is barWidth * progress / 100,
            // multiplied first so integer division keeps precision, so 45% fills 90 of the 200
            // pixels.
            int barWidth = 200;
            int barX = centerX - barWidth / 2;
            int barY = this.f_96544_ - 60;
            
            guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + 10, 0x80202020);
            guiGraphics.m_280509_(barX, barY, barX + (barWidth * downloadProgress / 100), barY + 10, 0x8055FF55);
            guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + 1, 0xFF404040);
            guiGraphics.m_280509_(barX, barY + 9, barX + barWidth, barY + 10, 0xFF404040);
        }
        
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Each unit of scroll delta moves 20 pixels, with a positive delta lowering the offset, and
     * the result is clamped to the range 0 to maxScrollOffset.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scroll view
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int)(delta * 20)));
        // Always reports the event as handled, whatever the pointer position.
        return true;
    }
    
    private void renderComment(GuiGraphics guiGraphics, WorldComment comment, int x, int y, int width) {
        // Username and time
        String header = "§e" + comment.getUsername() + " §8• §7" + comment.getFormattedTime();
        if (comment.isEdited()) {
            header += " §8(edited)";
        }
        guiGraphics.m_280488_(this.f_96547_, header, x, y, 0xFFFFFF);
        
        // Comment text (word wrapped)
        String[] lines = wrapText(comment.getComment(), width);
        // Text starts 11 pixels below the header at 9-pixel spacing, so the ellipsis row lands at
        // y + 29, inside the 50-pixel slot whose separator sits at y + 47.
        int lineY = y + 11;
        for (int i = 0; i < Math.min(lines.length, 2); i++) {
            guiGraphics.m_280488_(this.f_96547_, "§7" + lines[i], x, lineY, 0xCCCCCC);
            lineY += 9;
        }
        
        if (lines.length > 2) {
            guiGraphics.m_280488_(this.f_96547_, "§8...", x, lineY, 0x888888);
        }
        
        // Separator line
        guiGraphics.m_280509_(x, y + COMMENT_HEIGHT - 3, x + width, y + COMMENT_HEIGHT - 2, 0xFF252525);
    }
    
    /**
     * Greedy wrap by rendered width: each space-separated word is tried on the current line, and
     * if the result would exceed maxWidth the line is closed and the word starts the next one.
     */
    private String[] wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        
        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            int width = this.f_96547_.m_92895_(testLine);
            
            if (width <= maxWidth) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                // A word wider than maxWidth on an empty line is emitted alone and unbroken, so
                // such a line can exceed maxWidth; currentLine stays empty for the next word.
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    // Word is too long, add it anyway
                    lines.add(word);
                }
            }
        }
        
        // Flushes the last partial line; for an empty input string nothing is ever appended, so
        // the array comes back empty.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        return lines.toArray(new String[0]);
    }
}
