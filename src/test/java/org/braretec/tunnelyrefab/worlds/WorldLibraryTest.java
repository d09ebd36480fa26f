/*
 * Runs the community world library end to end against the test backend, with a freshly signed-up
 * user for each test. Worlds are built under saves and uploaded through WorldManager, then listed,
 * searched, downloaded, scanned, commented on, rated, updated and deleted. contents snapshots a
 * folder's files byte for byte so that uploads and downloads can be compared with the original,
 * and mine finds one of the user's worlds by name. A per-test tag keeps names apart from those of
 * earlier runs against the same backend.
 */
package org.braretec.tunnelyrefab.worlds;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.braretec.tunnelyrefab.TestGame;
import org.braretec.tunnelyrefab.worlds.ui.DownloadProtection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The community world library as the world screens use it. */
class WorldLibraryTest {
    private String tag;

    @BeforeEach
    void signedIn() throws Exception {
        TestGame.useBackend();
        // Up to six digits, so names and searches hit only this test's worlds.
        tag = Long.toString(System.nanoTime() % 1000000);
        TestGame.signUpAndIn(TestGame.newEmail(), "Builder" + tag);
    }

    private static Map<String, byte[]> contents(Path dir) throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            // The stream is adapted to an Iterable so the loop body can throw the checked
            // IOException from readAllBytes, which a forEach lambda could not.
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                files.put(dir.relativize(p).toString(), Files.readAllBytes(p));
            }
        }
        return files;
    }

    /**
     * Every test upload is public, asks for pruning, and has two tags and a two-line description
     * that the search below matches.
     */
    private WorldUploadRequest request(String folder, String name) {
        WorldUploadRequest request = new WorldUploadRequest();
        request.setWorldName(name);
        request.setWorldFolderName(folder);
        request.setDescription("A cozy place\nwith a castle\n");
        request.setMinecraftVersion("1.20.1");
        request.setWorldType("survival");
        request.setTags(List.of("castle", "cozy"));
        request.setPublic(true);
        request.setPruneUninhabitedChunks(true);
        return request;
    }

    private WorldInfo mine(String name) throws Exception {
        // orElseThrow makes a missing world fail the test at once.
        return new WorldManager().getMyWorlds().stream().filter(w -> w.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void uploadListSearchAndDownloadLeaveTheOriginalUntouched() throws Exception {
        Path saves = Paths.get("saves");
        Path world = WorldArchiveTest.makeWorld(saves, "Castle" + tag);
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", world.resolve("icon.png").toFile());
        Files.createDirectories(world.resolve("region"));
        // One inhabited and one unvisited chunk make 4 sectors, so a pruned copy should come to 3.
        Files.write(world.resolve("region").resolve("r.0.0.mca"), WorldChunkPrunerTest.region(
                WorldChunkPrunerTest.chunkData(500, 200), WorldChunkPrunerTest.chunkData(0, 200))); // pruning rewrites it
        Map<String, byte[]> before = contents(world);

        WorldManager manager = new WorldManager();
        WorldManager.UploadResult result = manager.uploadWorld(request("Castle" + tag, "Castle " + tag));
        assertTrue(result.isSuccess(), result.getMessage());
        Map<String, byte[]> after = contents(world);
        // The original folder must be byte-identical after the upload, so pruning has to work on a
        // copy.
        assertEquals(before.keySet(), after.keySet());
        before.forEach((file, bytes) -> assertArrayEquals(bytes, after.get(file), file));

        // The test expects its own world first in the first page of 20.
        WorldInfo listed = manager.listPublicWorlds(20, 0).get(0);
        assertEquals("Castle " + tag, listed.getName());
        assertEquals("Builder" + tag, listed.getAuthorUsername());
        assertEquals("clean", listed.getScanStatus());
        assertEquals(List.of("castle", "cozy"), listed.getTags());
        // The lower-case castle still finds Castle plus the tag, so name search ignores case; A
        // COZY matches the description, and only this world's id is counted because other runs
        // share that description.
        assertEquals(1, manager.searchWorlds("castle " + tag).size());
        assertEquals(1, manager.searchWorlds("A COZY").stream().filter(w -> w.getId().equals(listed.getId())).count());
        assertEquals(0, manager.searchWorlds("nothing like this " + tag).size());

        // the screenshot is served for the image loader
        new Minecraft("Viewer");
        ImageLoader.loadImage(listed.getScreenshotUrl());
        // The loop polls up to 100 times at 20 ms, about 2 seconds, before reading the registered
        // resource location.
        for (int i = 0; i < 100 && !ImageLoader.isImageLoaded(listed.getScreenshotUrl()); i++) Thread.sleep(20);
        assertEquals(new ResourceLocation("tunnelyrefab", "world_screenshot_" + Math.abs(listed.getScreenshotUrl().hashCode())),
                ImageLoader.getImage(listed.getScreenshotUrl()));

        // The download lands in the same saves folder, yet must not reuse the original's folder
        // name.
        WorldManager.DownloadResult download = manager.downloadWorld(listed.getId(), saves, (p, f) -> { });
        assertTrue(download.isSuccess(), download.getMessage());
        assertNotEquals("Castle" + tag, download.getWorldFolderName());
        Map<String, byte[]> downloaded = contents(saves.resolve(download.getWorldFolderName()));
        // session.lock is expected to be left out of the download, so it is dropped from the
        // comparison.
        before.remove("session.lock");
        assertEquals(before.keySet(), downloaded.keySet());
        assertArrayEquals(before.get("level.dat"), downloaded.get("level.dat"));
        // Only the region file differs: the upload carried the pruned copy, while the original
        // kept both chunks.
        assertTrue(downloaded.get("region/r.0.0.mca").length < before.get("region/r.0.0.mca").length, "the upload was pruned");
        // Only the first download has been counted when this is read.
        assertEquals(1, mine("Castle " + tag).getDownloadCount());
        WorldManager.DownloadResult again = manager.downloadWorld(listed.getId(), saves, null);
        // A second download of the same world picks yet another folder, and a null progress
        // callback is accepted.
        assertNotEquals(download.getWorldFolderName(), again.getWorldFolderName());
    }

    @Test
    void aWorldWithABlockedFileIsQuarantinedAndItsDownloadBlocked() throws Exception {
        Path world = WorldArchiveTest.makeWorld(Paths.get("saves"), "Trap" + tag);
        // A .bat file inside the world is what the scan is expected to flag, marking the world
        // infected and quarantining it.
        Files.writeString(world.resolve("data").resolve("run.bat"), "@echo off");
        new WorldManager().uploadWorld(request("Trap" + tag, "Trap " + tag));

        WorldInfo trap = mine("Trap " + tag);
        assertTrue(trap.isQuarantined());
        assertEquals("infected", trap.getScanStatus());
        // Blocked files are reported by their path relative to the world folder, with forward
        // slashes.
        assertEquals(List.of("data/run.bat"), trap.getScanResultDetails().getBlockedFiles());
        assertTrue(DownloadProtection.checkDownloadSafety(trap).isBlocked());

        NotificationManager notifications = new WorldManager().getNotificationManager();
        // The scan raises one unread notification for the uploader.
        assertEquals(1, notifications.getUnreadCount());
        WorldNotification notice = notifications.getAllNotifications(20).get(0);
        assertTrue(notice.isCritical());
        assertTrue(notice.getMessage().contains("Trap " + tag));
        assertTrue(notifications.markAsRead(notice.getId()));
        assertEquals(0, notifications.getUnreadCount());
    }

    @Test
    void commentsAndRatingsKeepTheAverage() throws Exception {
        WorldArchiveTest.makeWorld(Paths.get("saves"), "Hill" + tag);
        WorldManager manager = new WorldManager();
        manager.uploadWorld(request("Hill" + tag, "Hill " + tag));
        String id = mine("Hill " + tag).getId();

        assertTrue(manager.postComment(id, "Great views from the top").isSuccess());
        WorldManager.CommentResult rude = manager.postComment(id, "THISISSOLOUD really");
        assertFalse(rude.isSuccess());
        // The rejection message is the moderator's reason, unchanged.
        assertEquals("Excessive caps (spam)", rude.getMessage());
        List<WorldComment> comments = manager.getComments(id, 20);
        // The rejected comment was not stored.
        assertEquals(1, comments.size());
        assertEquals("Builder" + tag, comments.get(0).getUsername());
        // A comment posted moments ago is shown as Today.
        assertEquals("Today", comments.get(0).getFormattedTime());

        // 0 means this user has not rated yet.
        assertEquals(0, manager.getUserRating(id));
        assertTrue(manager.rateWorld(id, 2));
        assertTrue(manager.rateWorld(id, 4)); // a change, not a second rating
        assertEquals(4, manager.getUserRating(id));
        TestGame.signUpAndIn(TestGame.newEmail(), "Visitor" + tag);
        assertTrue(new WorldManager().rateWorld(id, 5));
        WorldInfo rated = new WorldManager().listPublicWorlds(100, 0).stream().filter(w -> w.getId().equals(id)).findFirst().orElseThrow();
        assertEquals(2, rated.getRatingCount());
        // The owner's changed rating of 4 and the visitor's 5 average to 4.5 over 2 ratings, so
        // the first rating of 2 no longer counts.
        assertEquals(4.5, rated.getRatingAvg());
    }

    @Test
    void myWorldsUpdateRescanAndDelete() throws Exception {
        Path world = WorldArchiveTest.makeWorld(Paths.get("saves"), "Farm" + tag);
        WorldManager manager = new WorldManager();
        manager.uploadWorld(request("Farm" + tag, "Farm " + tag));
        String id = mine("Farm " + tag).getId();
        manager.rateWorld(id, 3);

        // The new level.dat lets the download after the update show that the new files were
        // uploaded.
        Files.writeString(world.resolve("level.dat"), "version two");
        WorldUploadRequest update = request("Farm" + tag, "Farm " + tag + " v2");
        update.setPublic(false);
        assertTrue(manager.updateWorld(id, update).isSuccess());
        WorldInfo updated = mine("Farm " + tag + " v2");
        assertEquals(id, updated.getId());
        assertFalse(updated.isPublic());
        assertEquals(1, updated.getRatingCount(), "ratings stay");
        assertNotNull(updated.getUpdatedAt());
        WorldManager.DownloadResult fresh = manager.downloadWorld(id, Paths.get("saves"), null);
        assertEquals("version two", Files.readString(Paths.get("saves", fresh.getWorldFolderName(), "level.dat")));

        // manualTriggerScan returns true for an existing world and, as the end of the test shows,
        // false once it is deleted.
        assertTrue(manager.manualTriggerScan(id));
        assertEquals(3, manager.getNotificationManager().getUnreadCount(), "a notification per scan");
        assertTrue(manager.getNotificationManager().markAllAsRead());
        assertEquals(0, manager.getNotificationManager().getUnreadCount());

        assertTrue(manager.deleteWorld(id));
        assertTrue(manager.getMyWorlds().stream().noneMatch(w -> w.getId().equals(id)));
        assertFalse(manager.manualTriggerScan(id));
    }
}
