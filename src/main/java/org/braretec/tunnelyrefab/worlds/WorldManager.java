package org.braretec.tunnelyrefab.worlds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * The community world library: browse, upload, download, comment, rate and manage worlds.
 */
public class WorldManager {
    private static final Gson GSON = new Gson();
    /**
     * One shared client for archive downloads. The file URL is fetched without the Supabase
     * authentication headers.
     */
    private static final OkHttpClient DOWNLOADS = new OkHttpClient();

    private final SupabaseClient supabase = new SupabaseClient();
    private final TunnelConfig config = TunnelConfig.getInstance();

    /** Outcome of an action, with a message for the player. */
    public static class Result {
        private final boolean success;
        private final String message;

        Result(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }

    public static class UploadResult extends Result {
        UploadResult(boolean success, String message) {
            super(success, message);
        }
    }

    public static class CommentResult extends Result {
        CommentResult(boolean success, String message) {
            super(success, message);
        }
    }

    public static class DownloadResult extends Result {
        private final String worldFolderName;

        DownloadResult(boolean success, String message, String worldFolderName) {
            super(success, message);
            this.worldFolderName = worldFolderName;
        }

        public String getWorldFolderName() { return worldFolderName; }
    }

    public boolean isAuthenticated() {
        return config.isAuthenticated();
    }

    public NotificationManager getNotificationManager() {
        return new NotificationManager(supabase);
    }

    // ---- browsing ----

    public List<WorldInfo> listPublicWorlds(int limit, int offset) throws IOException {
        // limit and offset go into the query as given; newest first.
        return worlds("is_public=eq.true&order=created_at.desc&limit=" + limit + "&offset=" + offset);
    }

    public List<WorldInfo> searchWorlds(String query) throws IOException {
        // The text is quoted and wrapped in * wildcards for ilike, with backslash and quote
        // escaped first. For example foo"bar becomes "*foo\"bar*". The whole or=(...) group is
        // URL-encoded.
        String pattern = "\"*" + query.replace("\\", "\\\\").replace("\"", "\\\"") + "*\"";
        return worlds("is_public=eq.true&order=created_at.desc&or=" + enc("(name.ilike." + pattern + ",description.ilike." + pattern + ")"));
    }

    public List<WorldInfo> getMyWorlds() throws IOException {
        return worlds("author_id=eq." + config.getSupabaseUserId() + "&order=created_at.desc");
    }

    private List<WorldInfo> worlds(String filter) throws IOException {
        List<WorldInfo> worlds = new ArrayList<>();
        for (JsonElement row : supabase.rows("/rest/v1/worlds?select=*&" + filter)) {
            worlds.add(GSON.fromJson(row, WorldInfo.class));
        }
        return worlds;
    }

    private WorldInfo world(String worldId) throws IOException {
        JsonArray rows = supabase.rows("/rest/v1/worlds?select=*&id=eq." + worldId);
        // An empty result becomes an IOException, so callers need no null check.
        if (rows.size() == 0) throw new IOException("World not found");
        return GSON.fromJson(rows.get(0), WorldInfo.class);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // ---- uploading ----

    public UploadResult uploadWorld(WorldUploadRequest request) throws IOException {
        // Generated here; the same id names the row, the storage objects and the scan request.
        String worldId = UUID.randomUUID().toString();
        JsonObject row = packAndStore(worldId, request);
        if (row == null) {
            return new UploadResult(false, "Could not compress the world");
        }
        row.addProperty("id", worldId);
        row.addProperty("author_id", config.getSupabaseUserId());
        // The name is copied only when the profile has minecraft_name; otherwise the row has no
        // author_username.
        JsonObject profile = supabase.getOwnProfile();
        if (profile != null && profile.has("minecraft_name")) {
            row.add("author_username", profile.get("minecraft_name"));
        }
        row.addProperty("download_count", 0);
        row.addProperty("rating_avg", 0);
        row.addProperty("rating_count", 0);
        supabase.call("/rest/v1/worlds", "POST", row, null);
        // A failed scan request is only logged, and the upload still reports success.
        manualTriggerScan(worldId);
        System.out.println("[Tunnely] Uploaded world " + request.getWorldName());
        return new UploadResult(true, "World uploaded! It will be available once the security scan completes.");
    }

    /**
     * Replace a world's file and details; its ratings, comments and downloads stay.
     */
    public UploadResult updateWorld(String worldId, WorldUploadRequest request) throws IOException {
        // The same worldId gives the same storage names as the first upload. Counters and author
        // fields are not in this row, so the PATCH leaves them as they are.
        JsonObject row = packAndStore(worldId, request);
        if (row == null) {
            return new UploadResult(false, "Could not compress the world");
        }
        row.addProperty("updated_at", Instant.now().toString());
        supabase.call("/rest/v1/worlds?id=eq." + worldId, "PATCH", row, null);
        manualTriggerScan(worldId);
        return new UploadResult(true, "World updated successfully!");
    }

    /**
     * Prune and compress a copy of the world (the player's own world is never written), store the archive
     * and the world's icon, and return the row's metadata and file fields. Null if compressing failed.
     */
    private JsonObject packAndStore(String worldId, WorldUploadRequest request) throws IOException {
        // Without a callback a no-op one is used, so the code below can call progress
        // unconditionally.
        CompressionProgressCallback progress = request.getProgressCallback() != null
                ? request.getProgressCallback() : (percent, file) -> { };
        Path source = Paths.get("saves", request.getWorldFolderName());
        // Everything is written under temp, which the finally deletes on every path, including a
        // failed compression.
        Path temp = Files.createTempDirectory("tunnely-upload");
        try {
            Path copy = temp.resolve("world");
            // Pruning then works on the copy, so the world in saves is never modified.
            copyWorld(source, copy);
            if (request.isPruneUninhabitedChunks()) {
                WorldChunkPruner.pruneWorld(copy, progress);
            }
            Path archive = temp.resolve("world.tar.gz");
            WorldCompressorGzip.CompressResult packed = WorldCompressorGzip.compress(copy, archive, progress);
            if (!packed.isSuccess()) {
                return null;
            }
            // Object names are <user id>/<world id>.tar.gz and <user id>/<world id>.png.
            String folder = config.getSupabaseUserId() + "/" + worldId;
            // Progress jumps to 95 before the uploads; 100 is reported only after both uploads are
            // done.
            progress.onProgress(95, "Uploading");
            JsonObject row = new JsonObject();
            row.addProperty("file_url", supabase.uploadFile("worlds", folder + ".tar.gz", archive, "application/gzip"));
            // The icon is taken from the copy, so it is missing if copyWorld excluded it. Without
            // it the row gets no screenshot_url.
            Path icon = copy.resolve("icon.png");
            if (Files.isRegularFile(icon)) {
                row.addProperty("screenshot_url", supabase.uploadFile("world-screenshots", folder + ".png", icon, "image/png"));
            }
            row.addProperty("file_size", packed.getCompressedSize());
            row.addProperty("uncompressed_size", packed.getOriginalSize());
            row.addProperty("name", request.getWorldName());
            row.addProperty("description", request.getDescription());
            row.addProperty("minecraft_version", request.getMinecraftVersion());
            row.addProperty("world_type", request.getWorldType());
            // Null tags are stored as an empty array.
            row.add("tags", GSON.toJsonTree(request.getTags() != null ? request.getTags() : List.of()));
            row.addProperty("is_public", request.isPublic());
            // Every upload and update starts as pending and not quarantined.
            row.addProperty("scan_status", "pending");
            row.addProperty("is_quarantined", false);
            progress.onProgress(100, "Done");
            return row;
        } finally {
            deleteTree(temp);
        }
    }

    private static void copyWorld(Path source, Path target) throws IOException {
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk visits a directory before its contents, so each target directory exists
            // before files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else if (!WorldScannerUtil.shouldExclude(file.getFileName().toString())) {
                    Files.copy(file, to);
                }
            }
        }
    }

    private static void deleteTree(Path root) {
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted. Failed single deletes are ignored.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            System.err.println("[Tunnely] Could not delete " + root + ": " + e.getMessage());
        }
    }

    // ---- downloading ----

    /**
     * Download a world into a new folder of savesDir.
     */
    public DownloadResult downloadWorld(String worldId, Path savesDir, CompressionProgressCallback progress) throws IOException {
        WorldInfo world = world(worldId);
        Path archive = Files.createTempFile("tunnely-download", ".archive");
        try {
            try (Response response = DOWNLOADS.newCall(new Request.Builder().url(world.getFileUrl()).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return new DownloadResult(false, "Download failed (HTTP " + response.code() + ")", null);
                }
                // contentLength is -1 when the size is unknown, and then no progress is reported.
                long total = response.body().contentLength();
                try (InputStream in = response.body().byteStream(); OutputStream out = Files.newOutputStream(archive)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // Percent of bytes received. For example, 4,194,304 of 8,388,608 gives 50.
                        // The product is computed in long before dividing.
                        if (progress != null && total > 0) progress.onProgress((int) (done * 100 / total), world.getName());
                    }
                }
            }

            // Created before extraction; it is removed again if extraction fails.
            Path target = uniqueFolder(savesDir, world.getName());
            // The format is chosen by the first two bytes: 1f 8b for gzip, "PK" for zip. An empty
            // file leaves both bytes zero and counts as a failure.
            byte[] magic = new byte[2];
            try (InputStream in = Files.newInputStream(archive)) {
                in.read(magic);
            }
            boolean extracted;
            if (magic[0] == (byte) 0x1f && magic[1] == (byte) 0x8b) {
                extracted = WorldCompressorGzip.decompress(archive, target).isSuccess();
            } else if (magic[0] == 'P' && magic[1] == 'K') {
                extracted = WorldCompressor.decompress(archive, target).isSuccess();
            } else {
                extracted = false;
            }
            if (!extracted) {
                deleteTree(target);
                return new DownloadResult(false, "The world file could not be extracted", null);
            }

            JsonObject count = new JsonObject();
            // The value read at the start plus one, written only after a successful extraction.
            count.addProperty("download_count", world.getDownloadCount() + 1);
            supabase.call("/rest/v1/worlds?id=eq." + worldId, "PATCH", count, null);
            return new DownloadResult(true, "Downloaded " + world.getName(), target.getFileName().toString());
        } finally {
            // The temporary archive is removed on every path.
            Files.deleteIfExists(archive);
        }
    }

    private static Path uniqueFolder(Path savesDir, String worldName) throws IOException {
        // Anything but letters, digits, space, underscore and hyphen becomes _, so "My World!"
        // gives "My World_". A name left empty after trimming becomes "World".
        String base = worldName.replaceAll("[^A-Za-z0-9 _\\-]", "_").trim();
        if (base.isEmpty()) base = "World";
        Path folder = savesDir.resolve(base);
        // If the name is taken, tries "Name (2)", "Name (3)" and so on until a free one is found.
        for (int n = 2; Files.exists(folder); n++) {
            folder = savesDir.resolve(base + " (" + n + ")");
        }
        return Files.createDirectories(folder);
    }

    // ---- comments and ratings ----

    public List<WorldComment> getComments(String worldId, int limit) {
        // Failures give an empty list, not an exception. Comments are ordered newest first.
        List<WorldComment> comments = new ArrayList<>();
        try {
            for (JsonElement row : supabase.rows("/rest/v1/world_comments?select=*&world_id=eq." + worldId + "&order=created_at.desc&limit=" + limit)) {
                comments.add(GSON.fromJson(row, WorldComment.class));
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Could not load comments: " + e.getMessage());
        }
        return comments;
    }

    public CommentResult postComment(String worldId, String text) {
        // Rejected text returns the moderator's reason. Only the sanitized content is stored.
        ContentModerator.ModerationResult moderation = ContentModerator.moderate(text);
        if (!moderation.isApproved()) {
            return new CommentResult(false, moderation.getReason());
        }
        JsonObject profile = supabase.getOwnProfile();
        JsonObject row = new JsonObject();
        row.addProperty("world_id", worldId);
        row.addProperty("user_id", config.getSupabaseUserId());
        // Falls back to "Player" when there is no profile or no minecraft_name.
        row.addProperty("username", profile != null && profile.has("minecraft_name") ? profile.get("minecraft_name").getAsString() : "Player");
        row.addProperty("comment", moderation.getSanitizedContent());
        row.addProperty("is_edited", false);
        try {
            supabase.call("/rest/v1/world_comments", "POST", row, null);
            return new CommentResult(true, "Comment posted");
        } catch (Exception e) {
            return new CommentResult(false, "Could not post comment: " + e.getMessage());
        }
    }

    public int getUserRating(String worldId) {
        try {
            JsonArray rows = supabase.rows("/rest/v1/world_ratings?select=rating&world_id=eq." + worldId + "&user_id=eq." + config.getSupabaseUserId());
            // 0 means either no rating from this user or a failed lookup.
            return rows.size() > 0 ? rows.get(0).getAsJsonObject().get("rating").getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Set my rating (1-5) and update the world's average and count.
     */
    public boolean rateWorld(String worldId, int rating) {
        try {
            JsonObject row = new JsonObject();
            row.addProperty("world_id", worldId);
            row.addProperty("user_id", config.getSupabaseUserId());
            row.addProperty("rating", rating);
            // An upsert on (world_id, user_id), so rating again replaces this user's earlier
            // rating.
            supabase.call("/rest/v1/world_ratings?on_conflict=world_id,user_id", "POST", row, "resolution=merge-duplicates");

            // The average is recomputed from all rows. For example, ratings 5, 4 and 3 give 4.0
            // with a count of 3.
            JsonArray ratings = supabase.rows("/rest/v1/world_ratings?select=rating&world_id=eq." + worldId);
            double sum = 0;
            for (JsonElement r : ratings) sum += r.getAsJsonObject().get("rating").getAsInt();
            JsonObject totals = new JsonObject();
            totals.addProperty("rating_avg", ratings.size() == 0 ? 0 : sum / ratings.size());
            totals.addProperty("rating_count", ratings.size());
            supabase.call("/rest/v1/worlds?id=eq." + worldId, "PATCH", totals, null);
            return true;
        } catch (Exception e) {
            System.err.println("[Tunnely] Rating failed: " + e.getMessage());
            return false;
        }
    }

    // ---- my worlds ----

    public boolean deleteWorld(String worldId) throws IOException {
        // Read before deleting so the file URL is still known afterwards. Throws if the world does
        // not exist.
        WorldInfo world = world(worldId);
        // The author_id filter limits deletion to the user's own worlds. return=representation
        // returns the deleted rows, so an empty array means nothing was deleted.
        JsonArray deleted = supabase.call("/rest/v1/worlds?id=eq." + worldId + "&author_id=eq." + config.getSupabaseUserId(),
                "DELETE", null, "return=representation").getAsJsonArray();
        if (deleted.size() == 0) {
            return false;
        }
        // The storage key is what follows the marker. For example,
        // .../storage/v1/object/public/worlds/u/w.tar.gz gives worlds/u/w.tar.gz.
        String marker = "/storage/v1/object/public/";
        if (world.getFileUrl() != null && world.getFileUrl().contains(marker)) {
            String key = world.getFileUrl().substring(world.getFileUrl().indexOf(marker) + marker.length());
            try {
                supabase.call("/storage/v1/object/" + key, "DELETE", null, null);
            } catch (IOException e) {
                // The row is already gone, so a failed file delete is only logged and the result
                // is still true.
                System.err.println("[Tunnely] Could not delete the world file: " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * A failure is logged and returned as false; the callers here ignore it.
     */
    public boolean manualTriggerScan(String worldId) {
        JsonObject body = new JsonObject();
        body.addProperty("world_id", worldId);
        try {
            supabase.call("/functions/v1/scan-world", "POST", body, null);
            return true;
        } catch (Exception e) {
            System.err.println("[Tunnely] Could not start the scan: " + e.getMessage());
            return false;
        }
    }
}
