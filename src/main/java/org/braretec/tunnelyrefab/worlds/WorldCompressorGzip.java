/*
 * Packs a world directory into a gzip-compressed tar archive and unpacks such archives into a
 * directory, reporting progress through an optional callback. Compression walks the tree twice:
 * once to count the files that WorldScannerUtil does not exclude, and once to stream each of those
 * files through a tar, gzip, buffer and file stream chain. Decompression reads entries one by one,
 * skips names that would resolve outside the target directory, and writes each file out. Both
 * operations catch every exception, tell the callback once through onComplete, and return a small
 * result object instead of throwing.
 */
package org.braretec.tunnelyrefab.worlds;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Compression implementation using standard Gzip format with Apache Commons tar support.
 * Creates .tar.gz archives of world directories and extracts them again.
 */
public class WorldCompressorGzip {

    /**
     * 64 KiB, used for the buffered file streams on both sides and for the copy buffer when
     * extracting.
     */
    private static final int BUFFER_SIZE = 65536;

    /**
     * Compress a world directory to a .tar.gz file using standard Gzip format
     *
     * @param worldPath Source directory to compress
     * @param outputFile Destination .tar.gz file
     * @param callback Progress callback (null for no progress)
     * @return CompressResult with success status and details
     */
    public static CompressResult compress(Path worldPath, Path outputFile, CompressionProgressCallback callback) {
        // A missing path or a plain file fails at once, before any output file is created and
        // without calling the callback.
        if (!Files.exists(worldPath) || !Files.isDirectory(worldPath)) {
            return new CompressResult(false, "World path does not exist or is not a directory", 0, 0);
        }

        long startTime = System.currentTimeMillis();
        long originalSize = 0;
        long compressedSize = 0;
        // The forEach lambda below cannot assign to a local, so the count lives in a mutable
        // holder.
        AtomicInteger filesCompressed = new AtomicInteger(0);

        try {
            // Count total files for progress tracking
            long totalFiles;
            // This walk applies the same exclusion test as the writing walk, so the count matches
            // the files that are actually written and the percentage can reach 100.
            try (Stream<Path> files = Files.walk(worldPath)) {
                totalFiles = files.filter(Files::isRegularFile)
                    .filter(p -> !WorldScannerUtil.shouldExclude(p.getFileName().toString()))
                    .count();
            }

            // Create parent directory if needed
            Files.createDirectories(outputFile.getParent());

            // Create the GZIP compression pipeline
            try (Stream<Path> files = Files.walk(worldPath);
                 FileOutputStream fos = new FileOutputStream(outputFile.toFile());
                 BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
                 GZIPOutputStream gzos = new GZIPOutputStream(bos);
                 TarArchiveOutputStream tos = new TarArchiveOutputStream(gzos)) {

                // Configure TAR to handle long file names using "posix" mode
                tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                // POSIX modes let entry names longer than the classic 100-character tar field and
                // sizes beyond the classic octal size limit be stored. The try-with-resources
                // block closes the streams in reverse order, so the tar trailer is written before
                // gzip writes its trailer.
                tos.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);

                // Walk through all files in the world directory
                files.forEach(sourcePath -> {
                    // Skip directories themselves (they'll be created when adding files)
                    if (Files.isDirectory(sourcePath)) {
                        // Only files become entries, so an empty directory produces no entry at
                        // all.
                        return;
                    }

                    // Check if file should be excluded
                    String filename = sourcePath.getFileName().toString();
                    if (WorldScannerUtil.shouldExclude(filename)) {
                        return;
                    }

                    try {
                        // Get relative path from world root
                        Path relativePath = worldPath.relativize(sourcePath);
                        // On Windows relativize yields backslashes, but tar names use '/', so
                        // "region\r.0.0.mca" becomes "region/r.0.0.mca".
                        String entryName = relativePath.toString().replace('\\', '/'); // Use forward slashes

                        // Create TAR entry
                        long fileSize = Files.size(sourcePath);
                        // Building the entry from the File picks up the file's attributes such as
                        // its modification time, which decompress later restores.
                        TarArchiveEntry entry = new TarArchiveEntry(sourcePath.toFile(), entryName);
                        entry.setSize(fileSize);

                        // Write entry to archive
                        tos.putArchiveEntry(entry);
                        // putArchiveEntry, the copy and closeArchiveEntry must stay in this order
                        // for each file; the copy writes exactly the bytes counted by setSize.
                        Files.copy(sourcePath, tos);
                        tos.closeArchiveEntry();

                        // Update progress
                        int currentCount = filesCompressed.incrementAndGet();
                        if (callback != null && totalFiles > 0) {
                            // Worked example: after the 3rd of 8 files, 3 * 100 / 8 gives 37
                            // through integer division.
                            int percentage = (int) ((currentCount * 100) / totalFiles);
                            callback.onProgress(percentage, filename);
                        }

                    } catch (IOException e) {
                        System.err.println("[WorldCompressorGzip] Failed to compress file " + filename + ": " + e.getMessage());
                        throw new UncheckedIOException(e); // the archive would lack the file, or hold part of it
                    }
                });
            }

            // Sizes are measured only after the archive streams have been closed, so the output
            // file size includes the gzip trailer.
            originalSize = WorldScannerUtil.calculateWorldSize(worldPath);
            compressedSize = Files.size(outputFile);
            long duration = System.currentTimeMillis() - startTime;

            // The ratio is compressed size as a percent of original: 30 MB from 100 MB gives
            // 30.0%. A zero original size gives 0 instead of dividing by zero.
            double compressionRatio = originalSize > 0 ? 100.0 * compressedSize / originalSize : 0;
            String message = String.format("Compressed %d files from %s to %s (%.1f%%) in %.1f seconds using Gzip",
                filesCompressed.get(),
                WorldScannerUtil.formatSize(originalSize),
                WorldScannerUtil.formatSize(compressedSize),
                compressionRatio,
                duration / 1000.0);

            if (callback != null) {
                callback.onComplete(true, message);
            }

            System.out.println("[WorldCompressorGzip] " + message);
            return new CompressResult(true, message, compressedSize, originalSize);

        } catch (Exception e) {
            // Catches failures from the walk, from stream setup, and the UncheckedIOException
            // rethrown inside the lambda, which leaves forEach and closes the streams on its way
            // here.
            String errorMsg = "Compression failed: " + e.getMessage();
            System.err.println("[WorldCompressorGzip] " + errorMsg);
            e.printStackTrace();

            if (callback != null) {
                callback.onComplete(false, errorMsg);
            }

            // Failed results always report both sizes as 0.
            return new CompressResult(false, errorMsg, 0, 0);
        }
    }

    /**
     * Compress without progress callback
     */
    public static CompressResult compress(Path worldPath, Path outputFile) {
        // Delegates with a null callback, which every callback use checks for.
        return compress(worldPath, outputFile, null);
    }

    /**
     * Decompress a .tar.gz file to a target directory
     *
     * @param gzipFile Source .tar.gz file
     * @param outputDir Destination directory
     * @param callback Progress callback (null for no progress)
     * @return DecompressResult with success status and details
     */
    public static DecompressResult decompress(Path gzipFile, Path outputDir, CompressionProgressCallback callback) {
        // A missing archive, or a path that is not a regular file, fails before the output
        // directory is created.
        if (!Files.exists(gzipFile) || !Files.isRegularFile(gzipFile)) {
            return new DecompressResult(false, "Gzip file does not exist or is not a file", 0);
        }

        long startTime = System.currentTimeMillis();
        // A plain int works here because the loop is not inside a lambda.
        int filesExtracted = 0;

        try {
            // Create output directory
            Files.createDirectories(outputDir);

            // Create the decompression pipeline
            try (FileInputStream fis = new FileInputStream(gzipFile.toFile());
                 BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE);
                 GZIPInputStream gzis = new GZIPInputStream(bis);
                 TarArchiveInputStream tis = new TarArchiveInputStream(gzis)) {

                TarArchiveEntry entry;
                byte[] buffer = new byte[BUFFER_SIZE];

                // Each call moves the tar stream to the start of the next entry's data, skipping
                // any unread data of the previous entry.
                while ((entry = tis.getNextTarEntry()) != null) {
                    // Security: Prevent path traversal attacks
                    String entryName = entry.getName();
                    // Any name containing "..", even inside a segment such as "a..b", or starting
                    // with a slash or backslash is logged and skipped. The extraction carries on
                    // with the next entry.
                    if (entryName.contains("..") || entryName.startsWith("/") || entryName.startsWith("\\")) {
                        System.err.println("[WorldCompressorGzip] Blocked suspicious path: " + entryName);
                        continue;
                    }

                    Path outputPath = outputDir.resolve(entryName);
                    // Second check on the resolved, normalized path: with outputDir "/w", entry
                    // "region/r.mca" gives "/w/region/r.mca", which starts with "/w" and is kept.
                    if (!outputPath.normalize().startsWith(outputDir.normalize())) {
                        System.err.println("[WorldCompressorGzip] Blocked suspicious path: " + entryName);
                        continue;
                    }

                    if (entry.isDirectory()) {
                        // Create directory
                        Files.createDirectories(outputPath);
                    } else {
                        // Create parent directories if needed
                        Files.createDirectories(outputPath.getParent());

                        // Extract file
                        try (FileOutputStream fos = new FileOutputStream(outputPath.toFile());
                             BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE)) {

                            int bytesRead;
                            // tis.read returns -1 at the end of the current entry, not of the
                            // whole archive, so this loop copies one file.
                            while ((bytesRead = tis.read(buffer)) != -1) {
                                bos.write(buffer, 0, bytesRead);
                            }
                        }

                        // Preserve file modification time if available
                        if (entry.getModTime() != null) {
                            // The time is set only after the output stream is closed, because a
                            // later write or close would change the modification time again.
                            Files.setLastModifiedTime(outputPath,
                                FileTime.fromMillis(entry.getModTime().getTime()));
                        }

                        filesExtracted++;

                        // Update progress (indeterminate)
                        if (callback != null) {
                            // Percent stays 0 because the number of entries is not known before
                            // reading the archive to its end.
                            callback.onProgress(0, entryName);
                        }
                    }
                }
            }

            long duration = System.currentTimeMillis() - startTime;

            String message = String.format("Extracted %d files in %.1f seconds", filesExtracted, duration / 1000.0);
            if (callback != null) {
                callback.onComplete(true, message);
            }

            System.out.println("[WorldCompressorGzip] " + message);
            return new DecompressResult(true, message, filesExtracted);

        } catch (Exception e) {
            String errorMsg = "Decompression failed: " + e.getMessage();
            System.err.println("[WorldCompressorGzip] " + errorMsg);
            e.printStackTrace();

            if (callback != null) {
                callback.onComplete(false, errorMsg);
            }

            // As with compression, a failure reports 0 files even if some were already written to
            // disk.
            return new DecompressResult(false, errorMsg, 0);
        }
    }

    /**
     * Decompress without progress callback
     */
    public static DecompressResult decompress(Path gzipFile, Path outputDir) {
        // Delegates with a null callback.
        return decompress(gzipFile, outputDir, null);
    }

    /**
     * Result of compression operation
     */
    public static class CompressResult {
        /**
         * The constructor takes compressedSize before originalSize, the reverse of the order in
         * the format message.
         */
        private final boolean success;
        private final String message;
        private final long compressedSize;
        private final long originalSize;

        public CompressResult(boolean success, String message, long compressedSize, long originalSize) {
            this.success = success;
            this.message = message;
            this.compressedSize = compressedSize;
            this.originalSize = originalSize;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public long getCompressedSize() { return compressedSize; }
        public long getOriginalSize() { return originalSize; }
    }

    /**
     * Result of decompression operation
     */
    public static class DecompressResult {
        private final boolean success;
        private final String message;
        /**
         * Counts only file entries; directory entries are created but not counted.
         */
        private final int filesExtracted;

        public DecompressResult(boolean success, String message, int filesExtracted) {
            this.success = success;
            this.message = message;
            this.filesExtracted = filesExtracted;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public int getFilesExtracted() { return filesExtracted; }
    }
}
