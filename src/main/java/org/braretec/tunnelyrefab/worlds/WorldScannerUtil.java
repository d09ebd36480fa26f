/*
 * Walks a world folder's regular files to count them, total their bytes and list those whose names
 * end in a blocked extension. scanWorld does all three in one pass and wraps the results in a
 * ScanResult. calculateWorldSize repeats the walk for size alone, and formatSize renders byte
 * counts for display.
 */
package org.braretec.tunnelyrefab.worlds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Local checks on a world folder before it is uploaded: size, and files that have no place in a world
 * (executables, scripts, libraries), the same kinds the server-side scan blocks.
 */
public class WorldScannerUtil {
    /**
     * Matched as suffixes of the lower-cased file name, so RUN.EXE is blocked while run.exe.txt is
     * not.
     */
    private static final List<String> BLOCKED_EXTENSIONS = List.of(
            ".exe", ".dll", ".so", ".dylib", ".bat", ".cmd", ".com", ".msi", ".scr",
            ".sh", ".ps1", ".vbs", ".js", ".py", ".jar", ".class");

    public static class ScanResult {
        private final List<String> blockedFiles;
        private final int fileCount;
        private final long totalSize;

        public ScanResult(List<String> blockedFiles, int fileCount, long totalSize) {
            this.blockedFiles = blockedFiles;
            this.fileCount = fileCount;
            this.totalSize = totalSize;
        }

        /**
         * Safe means no blocked files; neither size nor file count affects it.
         */
        public boolean isSafe() { return blockedFiles.isEmpty(); }
        public int getFileCount() { return fileCount; }
        public String getFormattedSize() { return formatSize(totalSize); }
        public List<String> getBlockedFiles() { return blockedFiles; }
    }

    public static ScanResult scanWorld(Path worldDir) throws IOException {
        List<String> blocked = new ArrayList<>();
        int count = 0;
        long size = 0;
        try (Stream<Path> files = Files.walk(worldDir)) {
            // The stream is turned into an Iterable so the loop body can call Files.size, whose
            // checked IOException a lambda could not throw. That exception leaves the method, and
            // the stream is still closed.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                count++;
                size += Files.size(file);
                if (isBlocked(file.getFileName().toString())) {
                    // Stored relative to the world folder, with forward slashes on every platform.
                    blocked.add(worldDir.relativize(file).toString().replace('\\', '/'));
                }
            }
        }
        System.out.println("[Tunnely] Scanned " + count + " files, " + blocked.size() + " blocked");
        return new ScanResult(blocked, count, size);
    }

    private static boolean isBlocked(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        return BLOCKED_EXTENSIONS.stream().anyMatch(lower::endsWith);
    }

    /**
     * Files left out of world archives: session.lock is held while the world is open.
     */
    public static boolean shouldExclude(String fileName) {
        // Exact, case-sensitive match on the bare file name.
        return "session.lock".equals(fileName);
    }

    public static long calculateWorldSize(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            long total = 0;
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                total += Files.size(file);
            }
            return total;
        }
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Uses binary units with one decimal, and Locale.ROOT for a dot separator: 1023 gives
        // "1023 B", 1536 gives "1.5 KB".
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
