/*
 * Drives one or two game clients through the community world library: uploading with a security
 * scan, browsing, searching, details, comments, ratings, downloads, the author's own world list,
 * reports, and browsing while signed out. Fake worlds are made on disk under saves, and some rows
 * are written straight to the Supabase tables to set up states the screens must show. The helpers
 * fill in the upload form: select cycles the world button, and upload fills the fields and starts
 * the scan. Screens come back as text in which buttons appear in square brackets and text boxes in
 * braces. The tests check those markers and the screen's header line.
 */
package org.braretec.tunnelyrefab.flows;

import static org.braretec.tunnelyrefab.TestGame.until;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.braretec.tunnelyrefab.TestGame;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The community world library as a person uses it, from the title screen. */
class WorldFlowTest {
    /**
     * Up to five digits from the nanosecond clock, added to world and player names so each test
     * uses its own.
     */
    private String tag;

    @BeforeEach
    void name() {
        tag = Long.toString(System.nanoTime() % 100000);
    }

    /**
     * Creates saves/name/data and a small world around it: a level.dat holding "level of <name>"
     * (checked again after download), an 8x8 PNG icon, and each extra file inside data with
     * script-like content. Returns the world folder, the parent of data.
     */
    private static Path world(String name, String... extraFiles) throws Exception {
        Path world = Files.createDirectories(Paths.get("saves", name, "data"));
        Files.writeString(world.getParent().resolve("level.dat"), "level of " + name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", world.getParent().resolve("icon.png").toFile());
        // Extra files such as run.bat or payload.jar are what the scan is expected to block.
        for (String file : extraFiles) Files.writeString(world.resolve(file), "echo hi");
        return world.getParent();
    }

    /** Cycles the Select World button until it shows the world. */
    private static String select(Function<String, String> game, String name) {
        String screen = game.apply("screen");
        // Gives up after 200 clicks, and the assert below then fails with the last screen.
        for (int i = 0; i < 200 && !screen.contains("[" + name + "]"); i++) {
            // The line after the "Select World" label is the current choice in brackets, for
            // example "[Farm123]". Cutting the first and last character gives "Farm123", and
            // clicking it moves to the next world. orElseThrow fails if no such line exists.
            String current = screen.lines().dropWhile(l -> !l.startsWith("Select World")).skip(1).findFirst().orElseThrow();
            screen = game.apply("click " + current.substring(1, current.length() - 1));
        }
        assertTrue(screen.contains("[" + name + "]"), screen);
        return screen;
    }

    private static void upload(Function<String, String> game, String folder, String name) {
        game.apply("click Upload World");
        String form = select(game, folder);
        // Choosing a world fills the name box with its folder name before anything is typed.
        assertTrue(form.contains("{" + folder + "}"), form); // the name box names the selected world
        // Text box 1 is the upload name. An empty name leaves the box blank, which the clean
        // upload uses to test the name check.
        game.apply("type 1 " + name);
        game.apply("type 2 A small test world");
        // Clicking the world type button must not clear box 2.
        assertTrue(game.apply("click survival").contains("{A small test world}"), "the world type keeps what was typed");
        // Box 6's text is added with + and later appears on the details screen.
        game.apply("type 6 castle");
        game.apply("click +");
        game.apply("click Scan World");
    }

    @Test
    void uploadBrowseSearchDetailsCommentRateAndDownload() throws Exception {
        world("Clean" + tag);
        // The run.bat file makes this world fail the scan.
        world("Bad" + tag, "run.bat");
        Function<String, String> a = TestGame.playerClient(TestGame.newEmail(), "Maker" + tag);

        // J58 from the Singleplayer screen's entry (J5): the unsafe world is refused, the clean one goes up
        a.apply("click Singleplayer");
        a.apply("click Download Community Worlds");
        upload(a, "Bad" + tag, "Bad " + tag);
        until(a, "Blocked", 5);
        // Each toggle's label flips when clicked.
        assertTrue(a.apply("click Prune: ON").contains("[Prune: OFF]"));
        assertTrue(a.apply("click Public").contains("[Private]"));
        assertTrue(a.apply("click Upload").contains("World has security issues, cannot upload"));
        a.apply("click Cancel");
        // An empty upload name, so the first Upload click asks for one.
        upload(a, "Clean" + tag, "");
        until(a, "Safe to upload", 5);
        assertTrue(a.apply("click Upload").contains("Please enter a world name"));
        a.apply("type 1 Clean " + tag);
        a.apply("click Upload");
        until(a, "✓ World uploaded!", 10);
        // The screen after a successful upload is the world browser.
        assertTrue(until(a, "Community Worlds", 5).startsWith("== WorldBrowserScreen =="));

        // J52, J53: listed; search finds it
        until(a, "Clean " + tag, 5);
        a.apply("type 1 clean " + tag);
        a.apply("click 🔍");
        until(a, "Found 1 worlds", 5);

        // J55-J57: details with the screenshot, a comment, a rating
        String worldId = TestGame.supabase().db.select("worlds", java.util.Map.of("name",
                new java.util.ArrayDeque<>(java.util.List.of("eq.Clean " + tag)))).get(0).getAsJsonObject().get("id").getAsString();
        for (int i = 1; i <= 5; i++) { // earlier comments than the one posted below
            com.google.gson.JsonObject note = new com.google.gson.JsonObject();
            note.addProperty("world_id", worldId);
            note.addProperty("username", "Reader" + i);
            note.addProperty("comment", "Note " + i);
            note.addProperty("created_at", "2026-01-0" + i + "T00:00:00Z");
            // Seeded comments make six in all with the posted one, more than the details screen
            // shows at once.
            TestGame.supabase().db.insert("world_comments", note, null, false, "*");
        }
        a.apply("click View Details");
        String details = until(a, "[image tunnelyrefab:world_screenshot_", 5);
        assertTrue(details.contains("castle"), details);
        // Posting from an empty box stays on the details screen.
        assertTrue(a.apply("click Post").contains("World Details"), "an empty comment is not posted");
        a.apply("type 1 THISISSOLOUD everyone");
        a.apply("click Post");
        until(a, "Excessive caps (spam)", 5);
        a.apply("type 1 Lovely castle, thanks!");
        a.apply("click Post");
        until(a, "Comment posted successfully!", 5);
        // 5 seeded comments plus the one just posted.
        until(a, "Comments (6)", 5);
        // After scrolling down by 10, the new comment shows with its author and "Today".
        String comments = a.apply("scroll -10");
        assertTrue(comments.contains("Maker" + tag + " • Today") && comments.contains("Lovely castle, thanks!"), comments);
        // Scrolls back up before stepping down to the oldest comment.
        a.apply("scroll 10");
        String oldest = "";
        for (int i = 0; i < 8; i++) oldest = a.apply("scroll -5"); // down to the end, step by step
        assertTrue(oldest.contains("Note 1"), "every comment can be scrolled to: " + oldest);
        // Scrolls back up so the star buttons can be clicked.
        a.apply("scroll 40");
        a.apply("click ☆ #4");
        until(a, "Rated 4 stars!", 5);
        a.apply("click ← Back");
        a.apply("click View Details");
        until(a, "[★]", 5);
        // Splitting on "[★]" with limit -1 keeps trailing empty parts, so parts minus one is the
        // number of filled stars. For example, "a[★]b[★]" gives 3 parts, meaning 2 stars.
        assertEquals(4, a.apply("screen").split("\\[★\\]", -1).length - 1, "an earlier rating shows on opening");

        // J54: download into a new folder of saves, then it is listed under Singleplayer
        a.apply("click ⬇ Download");
        String done = until(a, "Downloaded to: ", 10);
        // The folder name follows "Downloaded to: " on its line. The copied level.dat must match
        // the uploaded text exactly.
        String folder = done.lines().filter(l -> l.contains("Downloaded to: ")).findFirst().orElseThrow();
        folder = folder.substring(folder.indexOf("Downloaded to: ") + "Downloaded to: ".length()).trim();
        assertEquals("level of Clean" + tag, Files.readString(Paths.get("saves", folder, "level.dat")));
        until(a, "Community Worlds", 6);
        String screen = a.apply("click Back");
        // Up to three more Back clicks to reach the Singleplayer list, where the new folder must
        // be listed.
        for (int i = 0; i < 3 && !screen.startsWith("== SelectWorldScreen =="); i++) screen = a.apply("click Back");
        assertTrue(screen.contains("[" + folder + "]"), screen);
        a.apply("quit");
    }

    @Test
    void myWorldsUpdateQuarantineReportRescanAndDelete() throws Exception {
        world("Farm" + tag);
        // A second world with a .jar in data, used later to replace the clean upload.
        world("A-Trap" + tag, "payload.jar");
        Function<String, String> a = TestGame.playerClient(TestGame.newEmail(), "Keeper" + tag);
        a.apply("click Tunnely");
        a.apply("click Browse Worlds");
        upload(a, "Farm" + tag, "Farm " + tag);
        until(a, "Safe to upload", 5);
        a.apply("click Upload");
        until(a, "Community Worlds", 10);

        // J59: My Worlds lists it with its scan status
        a.apply("click My Worlds");
        String mine = until(a, "Farm " + tag, 5);
        // My Worlds shows the clean scan result.
        assertTrue(mine.contains("✓ Clean"), mine);

        // J63: update it from a local world that holds a blocked file: the scan quarantines it
        a.apply("click Update");
        String list = until(a, "Select a local world to replace the uploaded version", 5);
        // The local world list is scrolled one step at a time, at most 400 times, until the
        // blocked world's entry shows.
        for (int i = 0; i < 400 && !list.contains("saves/A-Trap" + tag); i++) list = a.apply("scroll -1");
        a.apply("click saves/A-Trap" + tag);
        // The first Update World confirms the chosen world. The second, after the new name,
        // performs the update.
        a.apply("click Update World");
        until(a, "Local world: A-Trap" + tag, 5);
        a.apply("type 1 Farm " + tag + " v2");
        a.apply("click Update World");
        until(a, "World updated successfully!", 10);
        until(a, "My Uploaded Worlds", 5);

        // J62: the report; J54: its download is blocked
        a.apply("click Report");
        String report = until(a, "QUARANTINED", 5);
        // The report lists the blocked file by its path inside the world.
        assertTrue(report.contains("data/payload.jar"), report);
        a.apply("click Close");
        a.apply("click Back");
        a.apply("click View Details");
        a.apply("click ⬇ Download");
        // The download is refused on the details screen.
        until(a, "This World is Quarantined", 5);

        // J60: delete from the report
        String back = a.apply("key ESC");
        // Escape and up to three Back clicks, until a screen offering My Worlds is reached.
        for (int i = 0; i < 3 && !back.contains("[My Worlds]"); i++) back = a.apply("click Back");
        a.apply("click My Worlds");
        a.apply("click Report");
        a.apply("click Delete World");
        a.apply("click OK");
        String empty = until(a, "My Uploaded Worlds", 5);
        assertFalse(empty.contains("Farm " + tag), empty);

        // J61: a world whose scan has not run yet is re-scanned
        String me = TestGame.supabase().db.select("user_profiles", java.util.Map.of("minecraft_name",
                new java.util.ArrayDeque<>(java.util.List.of("eq.Keeper" + tag)))).get(0).getAsJsonObject().get("id").getAsString();
        com.google.gson.JsonObject waiting = new com.google.gson.JsonObject();
        waiting.addProperty("name", "Waiting " + tag);
        waiting.addProperty("author_id", me);
        waiting.addProperty("scan_status", "pending");
        // A pending row whose file URL names an object called missing, so the scan runs on a file
        // that was not uploaded.
        waiting.addProperty("file_url", TestGame.supabase().url() + "/storage/v1/object/public/worlds/missing.tar.gz");
        TestGame.supabase().db.insert("worlds", waiting, null, false, "*");
        a.apply("click Back");
        a.apply("click My Worlds");
        until(a, "Waiting " + tag, 5);
        a.apply("click Re-scan");
        // Only the trigger message is checked.
        until(a, "Scan triggered - refresh in a moment", 5);

        // J62: a long report scrolls to its last line
        com.google.gson.JsonObject result = new com.google.gson.JsonObject();
        result.addProperty("safe", false);
        result.addProperty("threatLevel", "high");
        com.google.gson.JsonArray warnings = new com.google.gson.JsonArray();
        for (int i = 1; i <= 12; i++) {
            // Twelve long warnings make the report longer than the screen can show.
            warnings.add("Warning " + i + ": this file looks like a script that the scanner could not read all of, so it is kept out of the world");
        }
        result.add("warnings", warnings);
        com.google.gson.JsonObject flagged = new com.google.gson.JsonObject();
        flagged.addProperty("name", "Long " + tag);
        flagged.addProperty("author_id", me);
        flagged.addProperty("scan_status", "infected");
        flagged.addProperty("is_quarantined", true);
        flagged.add("scan_result", result);
        TestGame.supabase().db.insert("worlds", flagged, null, false, "*");
        a.apply("click Back");
        a.apply("click My Worlds");
        until(a, "Long " + tag, 5);
        a.apply("click Report");
        until(a, "Warning 1:", 5);
        // One large scroll down must reach the last warning.
        assertTrue(a.apply("scroll -40").contains("Warning 12:"), "the end of the report can be reached");
        a.apply("quit");
    }

    @Test
    void signedOutVisitorsBrowsePagesButMustSignInToUpload() throws Exception {
        // The backend is set up before rows are inserted and before any client starts.
        TestGame.useBackend();
        for (int i = 0; i < 24; i++) { // page 2 holds more cards than its list shows
            com.google.gson.JsonObject row = new com.google.gson.JsonObject();
            row.addProperty("name", "Page world " + i);
            row.addProperty("is_public", true);
            row.addProperty("scan_status", "clean");
            row.addProperty("file_url", TestGame.supabase().url() + "/storage/v1/object/public/worlds/none.tar.gz");
            TestGame.supabase().db.insert("worlds", row, null, false, "*");
        }
        // a world the scan has not reached yet, the newest of all
        TestGame.signUpAndIn(TestGame.newEmail(), "Early" + tag);
        world("Early" + tag);
        org.braretec.tunnelyrefab.worlds.WorldUploadRequest request = new org.braretec.tunnelyrefab.worlds.WorldUploadRequest();
        request.setWorldName("Early " + tag);
        request.setWorldFolderName("Early" + tag);
        request.setPublic(true);
        new org.braretec.tunnelyrefab.worlds.WorldManager().uploadWorld(request);
        TestGame.supabase().db.update("worlds", java.util.Map.of("name", new java.util.ArrayDeque<>(java.util.List.of("eq.Early " + tag))),
                com.google.gson.JsonParser.parseString("{\"scan_status\":\"pending\"}").getAsJsonObject());

        // A client with no sign-in command, as the visitor in this test.
        Function<String, String> visitor = TestGame.client("Visitor");
        visitor.apply("click Singleplayer");
        visitor.apply("click Download Community Worlds");
        until(visitor, "Early " + tag, 5);
        visitor.apply("click ⬇ Download");
        // A pending world prompts a warning before downloading, and OK goes ahead with the
        // download.
        until(visitor, "Not Yet Scanned", 5);
        visitor.apply("click OK");
        until(visitor, "✓ Downloaded Early " + tag, 10);
        until(visitor, "Page 1", 5);
        visitor.apply("click Next");
        until(visitor, "Page 2", 5);
        visitor.apply("click Previous");
        until(visitor, "Page 1", 5);
        visitor.apply("click Upload World");
        // Signed out, the upload screen offers a way to log in.
        assertTrue(until(visitor, "Go to Login", 5).startsWith("== WorldUploadScreen =="));
        visitor.apply("quit");
    }
}
