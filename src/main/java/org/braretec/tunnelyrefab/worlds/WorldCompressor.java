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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility for compressing and decompressing world directories.
 * 
 * <p>Uses Java's built-in ZipOutputStream with maximum compression level (9).
 * Skips files excluded by {@link WorldScannerUtil#shouldExclude(String)} during compression.
 * 
 */
public class WorldCompressor {
    
    /**
     * Used for extraction reads only. Compression copies with Files.copy.
     */
    private static final int BUFFER_SIZE = 65536; // 64KB buffer
    /**
     * Level 9 gives the smallest output at the cost of speed.
     */
    private static final int COMPRESSION_LEVEL = 9; // Max compression (0-9 range)
    
    /**
     * Result of a compression operation.
     */
    public static class CompressResult {
        private final boolean success;
        private final String message;
        private final long originalSize;
        private final long compressedSize;
        
        public CompressResult(boolean success, String message, long originalSize, long compressedSize) {
            this.success = success;
            this.message = message;
            this.originalSize = originalSize;
            this.compressedSize = compressedSize;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public long getOriginalSize() { return originalSize; }
        public long getCompressedSize() { return compressedSize; }
        /**
         * Compressed size as a percentage of the original, so 40 MB from 100 MB gives 40.0. Lower
         * means better compression, and an empty original gives 0.
         */
        public double getCompressionRatio() {
            return originalSize > 0 ? (100.0 * compressedSize / originalSize) : 0.0;
        }
    }
    
    /**
     * Result of a decompression operation.
     */
    public static class DecompressResult {
        private final boolean success;
        private final String message;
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
    
    /**
     * Deprecated - use {@link CompressionProgressCallback} instead.
     */
    @Deprecated
    public interface ProgressCallback extends CompressionProgressCallback {
        // Alias for backward compatibility
    }
    
    /**
     * Compress a world directory into a ZIP file.
     * 
     * <p>Uses maximum compression level (9) and skips excluded files.</p>
     * 
     * @param worldPath Path to world directory to compress
     * @param outputZip Output path for compressed ZIP file
     * @param callback Optional progress callback
     * @return CompressResult with statistics
     */
    public static CompressResult compress(Path worldPath, Path outputZip, ProgressCallback callback) {
        // Checked before anything is created, so a bad source leaves no archive file behind.
        if (!Files.exists(worldPath) || !Files.isDirectory(worldPath)) {
            return new CompressResult(false, "World path does not exist or is not a directory", 0, 0);
        }
        
        long startTime = System.currentTimeMillis();
        long originalSize = 0;
        long compressedSize = 0;
        AtomicInteger filesCompressed = new AtomicInteger(0);
        
        try {
            // Count total files for progress tracking
            long totalFiles;
            // Uses the same filters as the write pass below, so the last file reports exactly
            // 100%.
            try (Stream<Path> files = Files.walk(worldPath)) {
                totalFiles = files.filter(Files::isRegularFile)
                    .filter(p -> !WorldScannerUtil.shouldExclude(p.getFileName().toString()))
                    .count();
            }
            
            // Create output directory if needed
            Path outputParent = outputZip.getParent();
            if (outputParent != null) {
                // A bare file name has no parent, hence the null check.
                Files.createDirectories(outputParent);
            }
            try (Stream<Path> files = Files.walk(worldPath);
                 FileOutputStream fos = new FileOutputStream(outputZip.toFile());
                 BufferedOutputStream bos = new BufferedOutputStream(fos);
                 ZipOutputStream zos = new ZipOutputStream(bos)) {
                
                // set compression level to maximum
                zos.setLevel(COMPRESSION_LEVEL);
                // setLevel applies only to DEFLATED entries.
                zos.setMethod(ZipOutputStream.DEFLATED);
                
                // Walk through world directory
                files.forEach(sourcePath -> {
                    if (Files.isDirectory(sourcePath)) {
                        // No directory entries are written, so empty directories are absent from
                        // the archive.
                        return; // Directories are implied by the file entry paths
                    }
                    
                    String filename = sourcePath.getFileName().toString();
                    // Filters by file name alone, so an excluded name is skipped in every
                    // subdirectory.
                    if (WorldScannerUtil.shouldExclude(filename)) {
                        return; // Skip excluded files
                    }
                    
                    try {
                        // Get relative path from world root
                        Path relativePath = worldPath.relativize(sourcePath);
                        // ZIP entry names use '/' as separator. relativize uses the platform
                        // separator, which is '\' on Windows.
                        String zipEntryName = relativePath.toString().replace('\\', '/');
                        
                        ZipEntry zipEntry = new ZipEntry(zipEntryName);
                        // Keeps the source modification time, which decompress restores.
                        zipEntry.setTime(Files.getLastModifiedTime(sourcePath).toMillis());
                        
                        zos.putNextEntry(zipEntry);
                        
                        // Copy file contents
                        Files.copy(sourcePath, zos);
                        
                        // Each entry must be closed before the next putNextEntry.
                        zos.closeEntry();
                        
                        // Update progress
                        int currentCount = filesCompressed.incrementAndGet();
                        if (callback != null && totalFiles > 0) {
                            // currentCount * 100 is int arithmetic, then divided by the long
                            // total, so 50 of 200 gives 25.
                            int percentage = (int)((currentCount * 100) / totalFiles);
                            callback.onProgress(percentage, filename);
                        }
                        
                    } catch (IOException e) {
                        System.err.println("[WorldCompressor] Failed to compress file " + filename + ": " + e.getMessage());
                        // Stops the walk, and the outer catch reports failure. The partly written
                        // archive is not deleted.
                        throw new UncheckedIOException(e); // the archive would lack the file
                    }
                });
            }
            
            // Get file sizes
            originalSize = WorldScannerUtil.calculateWorldSize(worldPath);
            compressedSize = Files.size(outputZip);
            
            long duration = System.currentTimeMillis() - startTime;
            double compressionRatio = originalSize > 0 ? (100.0 * compressedSize / originalSize) : 0.0;
            
            String message = String.format(
                "Compressed %d files from %s to %s (%.1f%%) in %.1f seconds",
                filesCompressed.get(),
                WorldScannerUtil.formatSize(originalSize),
                WorldScannerUtil.formatSize(compressedSize),
                compressionRatio,
                duration / 1000.0
            );
            
            if (callback != null) {
                callback.onComplete(true, message);
            }
            
            System.out.println("[WorldCompressor] " + message);
            
            return new CompressResult(true, message, originalSize, compressedSize);
            
        } catch (IOException | UncheckedIOException e) {
            String errorMsg = "Failed to compress world: " + e.getMessage();
            System.err.println("[WorldCompressor] " + errorMsg);
            e.printStackTrace();
            
            if (callback != null) {
                callback.onComplete(false, errorMsg);
            }
            
            // Sizes are still 0 here unless the failure came after they were measured.
            return new CompressResult(false, errorMsg, originalSize, compressedSize);
        }
    }
    
    /**
     * Compress a world directory (without progress callback).
     * 
     * @param worldPath Path to world directory to compress
     * @param outputZip Output path for compressed ZIP file
     * @return CompressResult with statistics
     */
    public static CompressResult compress(Path worldPath, Path outputZip) {
        return compress(worldPath, outputZip, null);
    }
    
    /**
     * Decompress a world ZIP file.
     * 
     * <p>Skips entries whose names contain ".." or start with a slash or backslash, or that resolve outside
     * the output directory.</p>
     * 
     * @param zipFile Path to ZIP file to extract
     * @param outputDir Output directory for extracted files
     * @param callback Optional progress callback
     * @return DecompressResult with statistics
     */
    public static DecompressResult decompress(Path zipFile, Path outputDir, ProgressCallback callback) {
        // Also rejects a directory passed as zipFile.
        if (!Files.exists(zipFile) || !Files.isRegularFile(zipFile)) {
            return new DecompressResult(false, "ZIP file does not exist or is not a file", 0);
        }
        
        long startTime = System.currentTimeMillis();
        int filesExtracted = 0;
        
        try {
            // Count total entries for progress tracking
            int totalEntries = 0;
            // zf.size() counts every entry, including directories and entries rejected below.
            // Progress counts extracted files only, so the percentage may end below 100.
            try (ZipFile zf = new ZipFile(zipFile.toFile())) {
                totalEntries = zf.size();
            }
            
            // Create output directory
            Files.createDirectories(outputDir);
            
            // Extract files
            try (FileInputStream fis = new FileInputStream(zipFile.toFile());
                 BufferedInputStream bis = new BufferedInputStream(fis);
                 ZipInputStream zis = new ZipInputStream(bis)) {
                
                ZipEntry entry;
                byte[] buffer = new byte[BUFFER_SIZE];
                
                while ((entry = zis.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    
                    // Validate path (prevent directory traversal)
                    if (entryName.contains("..") || entryName.startsWith("/") || entryName.startsWith("\\")) {
                        System.err.println("[WorldCompressor] Blocked suspicious path: " + entryName);
                        continue;
                    }
                    
                    Path outputPath = outputDir.resolve(entryName);
                    // Covers names the first check lets through, such as a drive-qualified name on
                    // Windows, because resolve returns an absolute argument unchanged.
                    if (!outputPath.normalize().startsWith(outputDir.normalize())) {
                        System.err.println("[WorldCompressor] Blocked suspicious path: " + entryName);
                        continue;
                    }
                    
                    if (entry.isDirectory()) {
                        Files.createDirectories(outputPath);
                    } else {
                        // Create parent directories
                        Files.createDirectories(outputPath.getParent());
                        
                        // Extract file
                        try (FileOutputStream fos = new FileOutputStream(outputPath.toFile());
                             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                            
                            // FileOutputStream truncates any existing file at this path, so
                            // extraction overwrites.
                            int bytesRead;
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive.
                            while ((bytesRead = zis.read(buffer)) != -1) {
                                bos.write(buffer, 0, bytesRead);
                            }
                        }
                        
                        // Set last modified time
                        if (entry.getTime() > 0) {
                            // getTime returns -1 when the entry has no time. The file then keeps
                            // its extraction time.
                            Files.setLastModifiedTime(outputPath, FileTime.fromMillis(entry.getTime()));
                        }
                        
                        // Counts files only. Directory entries and skipped entries are not
                        // included.
                        filesExtracted++;
                        
                        // Update progress
                        if (callback != null && totalEntries > 0) {
                            int percentage = (filesExtracted * 100) / totalEntries;
                            callback.onProgress(percentage, entry.getName());
                        }
                    }
                    
                    // Skipped entries jump past this line. getNextEntry closes the current entry
                    // itself.
                    zis.closeEntry();
                }
            }
            
            long duration = System.currentTimeMillis() - startTime;
            String message = String.format(
                "Extracted %d files in %.1f seconds",
                filesExtracted,
                duration / 1000.0
            );
            
            if (callback != null) {
                callback.onComplete(true, message);
            }
            
            System.out.println("[WorldCompressor] " + message);
            
            return new DecompressResult(true, message, filesExtracted);
            
        } catch (IOException e) {
            String errorMsg = "Failed to decompress world: " + e.getMessage();
            System.err.println("[WorldCompressor] " + errorMsg);
            e.printStackTrace();
            
            if (callback != null) {
                callback.onComplete(false, errorMsg);
            }
            
            // Reports the files written before the error. They remain in outputDir.
            return new DecompressResult(false, errorMsg, filesExtracted);
        }
    }
    
    /**
     * Decompress a world ZIP file (without progress callback).
     * 
     * @param zipFile Path to ZIP file to extract
     * @param outputDir Output directory for extracted files
     * @return DecompressResult with statistics
     */
    public static DecompressResult decompress(Path zipFile, Path outputDir) {
        return decompress(zipFile, outputDir, null);
    }
}
