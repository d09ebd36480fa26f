// Stand-in for the backend's scan-world edge function: reads a world's stored archive (tar.gz or zip), flags
// files that have no place in a world (executables, scripts, libraries) and quarantines a world that has any.
package standin.backend;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

final class WorldScan {
    private static final List<String> BLOCKED = List.of(".exe", ".dll", ".so", ".dylib", ".bat", ".cmd", ".com",
            ".msi", ".scr", ".sh", ".ps1", ".vbs", ".js", ".py", ".jar", ".class");

    private WorldScan() {}

    /** The row changes: scan status, quarantine flag, result and times. */
    static JsonObject scan(JsonObject world, Function<String, byte[]> storage) {
        String started = Instant.now().toString();
        JsonArray blocked = new JsonArray();
        int count = 0;
        String status;
        try {
            String url = world.get("file_url").getAsString();
            byte[] archive = storage.apply(url.substring(url.indexOf("/object/public/") + "/object/public/".length()));
            if (archive == null) throw new IllegalStateException("archive missing");
            if (archive.length > 1 && archive[0] == (byte) 0x1f && archive[1] == (byte) 0x8b) {
                try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(archive)))) {
                    for (TarArchiveEntry e; (e = tar.getNextTarEntry()) != null; ) {
                        if (!e.isDirectory()) count += check(e.getName(), blocked);
                    }
                }
            } else {
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        if (!e.isDirectory()) count += check(e.getName(), blocked);
                    }
                }
            }
            status = blocked.size() > 0 ? "infected" : "clean";
        } catch (Exception e) {
            status = "failed";
        }
        JsonObject result = new JsonObject();
        result.addProperty("safe", status.equals("clean"));
        result.add("blockedFiles", blocked);
        result.add("warnings", new JsonArray());
        result.addProperty("scannedFileCount", count);
        result.addProperty("scanDate", Instant.now().toString());
        result.addProperty("threatLevel", blocked.size() == 0 ? "none" : blocked.size() > 2 ? "critical" : "high");
        JsonArray details = new JsonArray();
        for (var file : blocked) {
            JsonObject d = new JsonObject();
            d.addProperty("type", "blocked_file");
            d.addProperty("description", "Blocked file type: " + file.getAsString());
            d.addProperty("severity", "high");
            details.add(d);
        }
        result.add("detectionDetails", details);

        JsonObject changes = new JsonObject();
        changes.addProperty("scan_status", status);
        changes.addProperty("is_quarantined", status.equals("infected"));
        changes.add("scan_result", result);
        changes.addProperty("scan_started_at", started);
        changes.addProperty("scan_completed_at", Instant.now().toString());
        return changes;
    }

    private static int check(String name, JsonArray blocked) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (BLOCKED.stream().anyMatch(lower::endsWith)) blocked.add(name);
        return 1;
    }

    /** The author's notification of the outcome. */
    static JsonObject notification(JsonObject world, JsonObject changes) {
        String status = changes.get("scan_status").getAsString();
        String name = world.has("name") ? world.get("name").getAsString() : "your world";
        JsonObject row = new JsonObject();
        row.addProperty("user_id", world.get("author_id").getAsString());
        row.addProperty("world_id", world.get("id").getAsString());
        row.addProperty("is_read", false);
        switch (status) {
            case "clean" -> {
                row.addProperty("type", "scan_clean");
                row.addProperty("title", "Scan passed");
                row.addProperty("message", "'" + name + "' passed the security scan and is available for download.");
            }
            case "infected" -> {
                row.addProperty("type", "world_quarantined");
                row.addProperty("title", "World quarantined");
                row.addProperty("message", "'" + name + "' contains blocked files and was quarantined.");
            }
            default -> {
                row.addProperty("type", "scan_failed");
                row.addProperty("title", "Scan failed");
                row.addProperty("message", "'" + name + "' could not be scanned. Try a re-scan later.");
            }
        }
        return row;
    }
}
