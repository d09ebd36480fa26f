/*
 * Shows terms of service loaded from a bundled JSON resource. The player must tick a checkbox
 * before the agree button is enabled; agreeing stores the version in TunnelConfig and runs the
 * caller's callback. The constructor parses the JSON once into the title, version, acceptance
 * text, footer and section fields, falling back to a single Error section. m_7856_ sizes and
 * builds a scrolling list with one entry per section, plus the checkbox and three buttons.
 * m_86600_ keeps the agree button in step with the checkbox. m_88315_ draws the heading and the
 * wrapped footer. exportTos writes the same fields to a text file.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.config.TunnelConfig;

public class TermsOfServiceScreen extends Screen {
    private final Screen parent;
    private final Runnable onAccept;

    private TosContentWidget contentWidget;
    private Checkbox acceptCheckbox;
    private Button acceptButton;
    private Button declineButton;
    private Button exportButton;

    /**
     * Empty defaults stand when loading fails before these are read, so a failed load leaves the
     * version empty, and acceptTos then stores that empty version.
     */
    private String tosVersion = "";
    private String tosTitle = "";
    private String acceptanceText = "";
    private String footer = "";
    /**
     * Filled once by loadTosFromJson and read by the layout in m_7856_, the list widget and
     * exportTos.
     */
    private List<TosSection> sections = new ArrayList<>();

    public TermsOfServiceScreen(Screen parent, Runnable onAccept) {
        super(Component.m_237113_("Terms of Service"));
        this.parent = parent;
        this.onAccept = onAccept;
        // Loading in the constructor means sections already exist when m_7856_ measures them.
        loadTosFromJson();
    }

    /**
     * A missing resource or any exception, such as bad JSON or a non-object value, adds one Error
     * section. An exception partway through the loop keeps the sections read so far and appends
     * the Error section after them.
     */
    private void loadTosFromJson() {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/terms-of-service.json");
            if (stream == null) {
                System.err.println("[Tunnely] Could not load terms-of-service.json");
                tosTitle = "Terms of Service";
                sections.add(new TosSection("Error", "Could not load Terms of Service. Please contact support."));
                return;
            }

            JsonObject json;
            // Closing the reader also closes the resource stream.
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }

            // Missing keys fall back to defaults, so a file without "version" is stored as
            // accepted version "1.0.0".
            tosVersion = json.has("version") ? json.get("version").getAsString() : "1.0.0";
            tosTitle = json.has("title") ? json.get("title").getAsString() : "Terms of Service";
            acceptanceText = json.has("acceptance_text") ? json.get("acceptance_text").getAsString() : "I accept the Terms of Service";
            footer = json.has("footer") ? json.get("footer").getAsString() : "";

            if (json.has("sections")) {
                JsonArray sectionsArray = json.getAsJsonArray("sections");
                for (int i = 0; i < sectionsArray.size(); i++) {
                    // A non-object element makes getAsJsonObject throw, which lands in the catch
                    // below.
                    JsonObject section = sectionsArray.get(i).getAsJsonObject();
                    String title = section.has("title") ? section.get("title").getAsString() : "";
                    String content = section.has("content") ? section.get("content").getAsString() : "";
                    sections.add(new TosSection(title, content));
                }
            }

            System.out.println("[Tunnely] Loaded TOS version " + tosVersion + " with " + sections.size() + " sections");

        } catch (Exception e) {
            System.err.println("[Tunnely] Error loading TOS: " + e.getMessage());
            e.printStackTrace();
            tosTitle = "Terms of Service";
            sections.add(new TosSection("Error", "Could not load Terms of Service. Please contact support."));
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Calculate footer height
        int footerHeight = 0;
        // The footer's reserved space is its wrapped line count times 11 plus a 10 px gap. For
        // example, 2 lines give 32, so bottomMargin becomes 107.
        if (!footer.isEmpty()) {
            List<String> footerLines = wrapText(footer, this.f_96543_ - 40);
            footerHeight = footerLines.size() * 11 + 10;
        }

        // Content area
        int topMargin = 55;  // Space for title
        int bottomMargin = 75 + footerHeight;  // Space for buttons + footer

        // Calculate max height per section entry, wrapped as its entry wraps it: by paragraph, to the row width
        int maxSectionHeight = 50;
        // This matches the entry's wrap width, m_5759_() - 30, so measured and rendered line
        // counts agree. For example, f_96543_ of 854 gives min(600, 804) - 30 = 570.
        int contentWidth = Math.min(600, this.f_96543_ - 50) - 30;
        for (TosSection section : sections) {
            int lineCount = 0;
            for (String paragraph : section.content.split("\\n")) {
                // Blank paragraphs count as one line, as wrapContentText emits an empty line for
                // them.
                lineCount += paragraph.trim().isEmpty() ? 1 : wrapText(paragraph, contentWidth).size();
            }
            // All rows share one height, the tallest section's and at least 50. For example, 5
            // content lines give 12 + 55 + 15 = 82.
            int sectionHeight = 12 + (lineCount * 11) + 15;  // title + content + padding
            maxSectionHeight = Math.max(maxSectionHeight, sectionHeight);
        }

        this.contentWidget = new TosContentWidget(this.f_96541_, this.f_96543_, 
            this.f_96544_, topMargin, this.f_96544_ - bottomMargin, maxSectionHeight);
        
        // Each SectionEntry wraps its text in its constructor using the widget's m_5759_, so the
        // widget must exist first.
        this.contentWidget.setSections(sections);
        this.m_7787_(this.contentWidget);

        // Checkbox
        int buttonY = this.f_96544_ - 30;
        // The checkbox sits 35 px above the button row, which is itself 30 px above f_96544_.
        int checkboxY = buttonY - 35;

        this.acceptCheckbox = new Checkbox(
            this.f_96543_ / 2 - 100,
            checkboxY,
            200,
            20,
            Component.m_237113_(acceptanceText),
            false
        );
        this.m_142416_(this.acceptCheckbox);

        // Buttons
        this.acceptButton = Button.m_253074_(Component.m_237113_("§aI Agree"), button -> acceptTos())
                      .m_252987_(this.f_96543_ / 2 - 155, buttonY, 100, 20)
                .m_253136_();
        // Agree starts with f_93623_ false; m_86600_ then copies the checkbox's m_93840_ result
        // into it on each call.
        this.acceptButton.f_93623_ = false;
        this.m_142416_(this.acceptButton);

        // Declining only passes parent to m_91152_; the config and onAccept are untouched.
        this.declineButton = Button.m_253074_(Component.m_237113_("§cDecline"), button -> this.f_96541_.m_91152_(this.parent))
                       .m_252987_(this.f_96543_ / 2 - 50, buttonY, 100, 20)
                .m_253136_();
        this.m_142416_(this.declineButton);

        this.exportButton = Button.m_253074_(Component.m_237113_("§e📄 Export"), button -> exportTos())
                      .m_252987_(this.f_96543_ / 2 + 55, buttonY, 100, 20)
                .m_253136_();
        this.m_142416_(this.exportButton);
    }

    /**
     * Greedy word wrap measured with f_96547_.m_92895_. A word too wide for an empty line is
     * emitted whole on its own line. The text is split on single spaces only, so newlines stay
     * inside words. For example, with room for "a b" but not "a b c", the input "a b c" gives ["a
     * b", "c"].
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();

        for (String word : words) {
            String testLine = line + (line.length() > 0 ? " " : "") + word;
            if (this.f_96547_.m_92895_(testLine) > maxWidth) {
                // Overflow after existing text flushes the current line and starts the next with
                // this word. On an empty line the word goes out alone and the line stays empty.
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    lines.add(word);
                }
            } else {
                line.append(line.length() > 0 ? " " : "").append(word);
            }
        }

        if (line.length() > 0) {
            lines.add(line.toString());
        }

        return lines;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        this.acceptButton.f_93623_ = this.acceptCheckbox.m_93840_();
    }

    /**
     * Records the version through the TunnelConfig singleton, then runs onAccept if one was given.
     * The screen is not changed here.
     */
    private void acceptTos() {
        System.out.println("[Tunnely] TOS accepted - version " + tosVersion);
        TunnelConfig config = TunnelConfig.getInstance();
        config.setAcceptedTosVersion(tosVersion);
        
        if (onAccept != null) {
            onAccept.run();
        }
    }

    private void exportTos() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Dots in the version become underscores and the day is appended in yyyy-MM-dd form,
            // so version 1.2.0 yields Tunnely_TOS_1_2_0_ followed by the day and .txt.
            String filename = String.format("Tunnely_TOS_%s_%s.txt", 
                tosVersion.replace(".", "_"), 
                dateFormat.format(new Date()));
            
            // A relative name resolves against the process working directory, and FileWriter
            // replaces any file already there.
            File exportFile = new File(filename);
            
            try (PrintWriter writer = new PrintWriter(new FileWriter(exportFile))) {
                writer.println("=".repeat(80));
                writer.println(tosTitle);
                writer.println("Version: " + tosVersion);
                writer.println("Exported: " + new Date());
                writer.println("=".repeat(80));
                writer.println();

                for (TosSection section : sections) {
                    writer.println("-".repeat(80));
                    writer.println(section.title);
                    writer.println("-".repeat(80));
                    writer.println();
                    writer.println(section.content);
                    writer.println();
                }

                // The footer is exported under an ACCEPTANCE NOTICE heading only when it is
                // non-empty.
                if (!footer.isEmpty()) {
                    writer.println("=".repeat(80));
                    writer.println("ACCEPTANCE NOTICE");
                    writer.println("=".repeat(80));
                    writer.println();
                    writer.println(footer);
                    writer.println();
                }

                writer.println("=".repeat(80));
                writer.println("End of Terms of Service");
                writer.println("=".repeat(80));
            }

            System.out.println("[Tunnely] ✓ TOS exported to: " + exportFile.getAbsolutePath());
            this.f_96541_.execute(() -> {
                System.out.println("[Tunnely] TOS saved to game directory: " + filename);
            });
            
        } catch (IOException e) {
            System.err.println("[Tunnely] ✗ Failed to export TOS: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Later draw calls paint over earlier ones, so the list goes under whatever super and the
        // heading draw afterwards.
        this.m_280273_(graphics);
        this.contentWidget.m_88315_(graphics, mouseX, mouseY, partialTick);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.m_280137_(this.f_96547_, "§6§l" + tosTitle, this.f_96543_ / 2, 15, 0xFFFFFF);
        graphics.m_280137_(this.f_96547_, "§7Version " + tosVersion, this.f_96543_ / 2, 30, 0xAAAAAA);

        // Footer
        if (!footer.isEmpty()) {
            List<String> footerLines = wrapText(footer, this.f_96543_ - 40);
            // The footer block ends at f_96544_ - 75, and its n lines start n*11 above that. The
            // list's bottom, f_96544_ - 75 - n*11 - 10, leaves a 10 px gap above the footer. The
            // footer is rewrapped on every call with the same width used in m_7856_.
            int startY = this.f_96544_ - 75 - (footerLines.size() * 11);
            
            for (int i = 0; i < footerLines.size(); i++) {
                graphics.m_280137_(
                    this.f_96547_,
                    "§7§o" + footerLines.get(i),  // Gray italic
                    this.f_96543_ / 2,
                    startY + i * 11,
                    0xAAAAAA
                );
            }
        }
    }

    @Override
    public void m_7379_() {
        // Returns to parent exactly as the Decline button does.
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static class TosSection {
        final String title;
        final String content;

        TosSection(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }

    /**
     * Holds one entry per section. Every row gets the single itemHeight passed in, so
     * maxSectionHeight from m_7856_ sets the spacing for all sections.
     */
    private class TosContentWidget extends ObjectSelectionList<TosContentWidget.SectionEntry> {
        public TosContentWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        public void setSections(List<TosSection> sections) {
            this.m_93516_();

            for (TosSection section : sections) {
                this.m_7085_(new SectionEntry(section));
            }
        }

        @Override
        public int m_5759_() {
            // Row width is f_93388_ less 50, capped at 600; m_7856_ repeats this expression when
            // measuring.
            return Math.min(600, this.f_93388_ - 50);
        }

        @Override
        protected int m_5756_() {
            // Placed 10 px right of the row's right edge. For example, f_93388_ of 854 gives 427 +
            // 300 + 10 = 737.
            return this.f_93388_ / 2 + m_5759_() / 2 + 10;
        }

        public int m_5747_() {
            // Centres the rows. For example, f_93388_ of 854 gives 427 - 300 = 127.
            return this.f_93388_ / 2 - m_5759_() / 2;
        }

        class SectionEntry extends ObjectSelectionList.Entry<SectionEntry> {
            private final TosSection section;
            private final List<String> wrappedContent;

            public SectionEntry(TosSection section) {
                this.section = section;
                // Wrapped once here, 30 px narrower than the row, because content is drawn from
                // left + 20.
                this.wrappedContent = wrapContentText(section.content, m_5759_() - 30);
            }

            private List<String> wrapContentText(String text, int maxWidth) {
                List<String> lines = new ArrayList<>();
                // Split by newlines first to preserve paragraphs
                String[] paragraphs = text.split("\\n");
                
                for (String paragraph : paragraphs) {
                    if (paragraph.trim().isEmpty()) {
                        lines.add("");
                        continue;
                    }
                    
                    String[] words = paragraph.split(" ");
                    StringBuilder line = new StringBuilder();

                    for (String word : words) {
                        String testLine = line + (line.length() > 0 ? " " : "") + word;
                        if (f_96547_.m_92895_(testLine) > maxWidth) {
                            if (line.length() > 0) {
                                lines.add(line.toString());
                                line = new StringBuilder(word);
                            } else {
                                lines.add(word);
                            }
                        } else {
                            line.append(line.length() > 0 ? " " : "").append(word);
                        }
                    }

                    if (line.length() > 0) {
                        lines.add(line.toString());
                    }
                }

                return lines;
            }

            @Override
            public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                // Render title
                graphics.m_280488_(
                    TermsOfServiceScreen.this.f_96547_,
                    "§6§l" + section.title,  // Gold bold
                    left + 10,
                    top + 8,
                    0xFFFFFF
                );

                // Render pre-wrapped content lines
                int yOffset = top + 22;
                for (String line : wrappedContent) {
                    if (!line.isEmpty()) {
                        graphics.m_280488_(
                            TermsOfServiceScreen.this.f_96547_,
                            "§7" + line,  // Light gray
                            left + 20,
                            yOffset,
                            0xFFFFFF
                        );
                    }
                    yOffset += 11;
                }
            }

            @Override
            public Component m_142172_() {
                // Gives the section title, unformatted, as this entry's m_142172_ text.
                return Component.m_237113_(section.title);
            }
        }
    }
}
