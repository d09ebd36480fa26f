package org.braretec.tunnelyrefab.worlds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * Removes uninhabited chunks from Minecraft world region files.
 *
 * Scans Anvil region files (.mca) and removes chunks that have InhabitedTime=0,
 * which means players never actually visited them.
 *
 * <h3>How It Works</h3>
 * <ol>
 *   <li>Scan region directories for .mca files</li>
 *   <li>For each region, read chunk location table</li>
 *   <li>Load each chunk's NBT data</li>
 *   <li>Check InhabitedTime value</li>
 *   <li>If any chunk is uninhabited, rebuild the region file without it</li>
 * </ol>
 *
 * <h3>Safety</h3>
 * <ul>
 *   <li>Removes chunks with InhabitedTime = 0, chunks without an InhabitedTime value
 *       and chunks whose data cannot be read</li>
 *   <li>Preserves chunks with any InhabitedTime > 0 and chunks with an unknown compression type</li>
 * </ul>
 *
 * <h3>Implementation Note</h3>
 * <p>
 * The NBT data is not fully parsed; InhabitedTime is located by searching for its tag name.
 */
public class WorldChunkPruner {

    /**
     * Region files cover a 32 by 32 grid of chunks, so every per-slot table below has 1024 entries
     * in file order.
     */
    private static final int REGION_SIZE = 32; // 32x32 chunks per region
    /**
     * Two 4096-byte tables: chunk locations first, then timestamps. Chunk data never starts before
     * byte 8192.
     */
    private static final int CHUNK_HEADER_SIZE = 8192; // 8KB header

    /**
     * Result of a chunk pruning operation.
     */
    public static class PruneResult {
        /**
         * When success is false all counts are zero, even if some regions were already rewritten
         * before the failure.
         */
        private final boolean success;
        private final String message;
        private final int chunksRemoved;
        private final int chunksKept;
        private final long bytesRemoved;

        public PruneResult(boolean success, String message, int chunksRemoved, int chunksKept, long bytesRemoved) {
            this.success = success;
            this.message = message;
            this.chunksRemoved = chunksRemoved;
            this.chunksKept = chunksKept;
            this.bytesRemoved = bytesRemoved;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public int getChunksRemoved() { return chunksRemoved; }
        public int getChunksKept() { return chunksKept; }
        public long getBytesRemoved() { return bytesRemoved; }
    }

    /**
     * Remove uninhabited chunks from a world.
     *
     * <p>
     * This operation scans all region files in the world and removes chunks
     * that have never been visited by players (InhabitedTime = 0).
     * </p>
     *
     * <p>
     * <b>WARNING:</b> This operation modifies region files in place. Ensure
     * you have a backup of the world before proceeding.
     * </p>
     *
     * @param worldPath Path to world directory
     * @param callback Progress callback
     * @return Result with statistics
     */
    public static PruneResult pruneWorld(Path worldPath, CompressionProgressCallback callback) {
        long startTime = System.currentTimeMillis();
        AtomicInteger regionsProcessed = new AtomicInteger(0);
        AtomicInteger chunksRemoved = new AtomicInteger(0);
        AtomicInteger chunksKept = new AtomicInteger(0);
        AtomicLong bytesRemoved = new AtomicLong(0);

        try {
            // Find the region directories (overworld, nether, end)
            List<Path> regionDirs = new ArrayList<>();
            // Overworld, nether and end folders. Missing ones are skipped, and the run fails only
            // when none exist.
            Path regionDir = worldPath.resolve("region");
            Path dimNetherRegion = worldPath.resolve("DIM-1").resolve("region");
            Path dimEndRegion = worldPath.resolve("DIM1").resolve("region");

            if (Files.exists(regionDir)) regionDirs.add(regionDir);
            if (Files.exists(dimNetherRegion)) regionDirs.add(dimNetherRegion);
            if (Files.exists(dimEndRegion)) regionDirs.add(dimEndRegion);

            if (regionDirs.isEmpty()) {
                return new PruneResult(false, "No region directories found", 0, 0, 0);
            }

            // Count total region files for progress
            int regionCount = 0;
            // Counted up front so the callback can report a percentage. The files are listed again
            // below instead of reusing this pass.
            for (Path dir : regionDirs) {
                try (Stream<Path> files = Files.list(dir)) {
                    regionCount += files.filter(p -> p.getFileName().toString().endsWith(".mca")).count();
                }
            }
            int totalRegions = regionCount;

            System.out.println("[WorldChunkPruner] Found " + totalRegions + " region files to process");

            // Process each region directory
            for (Path dir : regionDirs) {
                List<Path> regionFiles;
                try (Stream<Path> files = Files.list(dir)) {
                    regionFiles = files.filter(p -> p.getFileName().toString().endsWith(".mca")).toList();
                }
                // Regions run one after another. The atomic counters exist only because a lambda
                // cannot update local ints.
                regionFiles
                    .forEach(regionFile -> {
                        try {
                            long sizeBefore = Files.size(regionFile);
                            PruneRegionResult result = pruneRegionFile(regionFile);

                            chunksRemoved.addAndGet(result.chunksRemoved);
                            chunksKept.addAndGet(result.chunksKept);

                            // Calculate bytes removed
                            if (result.success) {
                                long sizeAfter = Files.size(regionFile);
                                bytesRemoved.addAndGet(sizeBefore - sizeAfter);
                            }

                            // Report progress
                            int processed = regionsProcessed.incrementAndGet();
                            if (callback != null && totalRegions > 0) {
                                // Integer percentage, e.g. region 3 of 8 gives 37. It reaches 100
                                // only on the last region.
                                int percentage = (processed * 100) / totalRegions;
                                callback.onProgress(percentage, regionFile.getFileName().toString());
                            }

                        } catch (IOException e) {
                            System.err.println("[WorldChunkPruner] Failed to prune region: " +
                                regionFile.getFileName());
                            // Throwing out of forEach stops the remaining regions and lands in the
                            // outer catch, which reports failure with zero counts. Regions already
                            // rewritten stay rewritten.
                            throw new UncheckedIOException(e); // the result would leave it out
                        }
                    });
            }

            long duration = System.currentTimeMillis() - startTime;
            int totalChunks = chunksRemoved.get() + chunksKept.get();
            // Avoids dividing by zero when no region held any chunk.
            double removalPercentage = totalChunks > 0 ?
                (chunksRemoved.get() * 100.0) / totalChunks : 0.0;

            String message = String.format(
                "Pruned %d uninhabited chunks (%.1f%%), kept %d chunks, saved %s in %.1f seconds",
                chunksRemoved.get(),
                removalPercentage,
                chunksKept.get(),
                WorldScannerUtil.formatSize(bytesRemoved.get()),
                duration / 1000.0
            );

            System.out.println("[WorldChunkPruner] " + message);

            if (callback != null) {
                callback.onComplete(true, message);
            }

            return new PruneResult(true, message, chunksRemoved.get(), chunksKept.get(), bytesRemoved.get());

        } catch (Exception e) {
            // Every exception ends up here, including the UncheckedIOException raised for a single
            // region.
            String errorMsg = "Pruning failed: " + e.getMessage();
            System.err.println("[WorldChunkPruner] " + errorMsg);
            e.printStackTrace();

            if (callback != null) {
                callback.onComplete(false, errorMsg);
            }

            return new PruneResult(false, errorMsg, 0, 0, 0);
        }
    }

    /**
     * Result from pruning a single region file.
     */
    private static class PruneRegionResult {
        private final boolean success;
        private final int chunksRemoved;
        private final int chunksKept;

        public PruneRegionResult(boolean success, int chunksRemoved, int chunksKept) {
            this.success = success;
            this.chunksRemoved = chunksRemoved;
            this.chunksKept = chunksKept;
        }
    }

    /**
     * Prune a single region file.
     *
     * <p>
     * Reads the region's chunk location table, checks each chunk's InhabitedTime,
     * and rewrites the file with only the inhabited chunks.
     * </p>
     *
     * @param regionFile Path to .mca file
     * @return Result with chunk counts
     * @throws IOException if file cannot be read/written
     */
    private static PruneRegionResult pruneRegionFile(Path regionFile) throws IOException {
        int chunksRemoved = 0;
        int chunksKept = 0;

        // Read entire region file
        byte[] regionData = Files.readAllBytes(regionFile);

        // A file shorter than both header tables is reported as unsuccessful and left untouched.
        // Its chunks count toward neither total.
        if (regionData.length < CHUNK_HEADER_SIZE) {
            // Too small to be a valid region
            return new PruneRegionResult(false, 0, 0);
        }

        // Read chunk location table (first 4KB of file)
        // Each entry is 4 bytes: 3 bytes offset (in 4KB sectors), 1 byte sector count
        int[] chunkOffsets = new int[REGION_SIZE * REGION_SIZE];
        int[] chunkSizes = new int[REGION_SIZE * REGION_SIZE];
        boolean[] chunkInhabited = new boolean[REGION_SIZE * REGION_SIZE];

        for (int i = 0; i < REGION_SIZE * REGION_SIZE; i++) {
            // Entry i occupies bytes 4i to 4i+3 of the location table.
            int locationOffset = i * 4;

            // Read 3-byte offset (big-endian)
            int offsetValue = ((regionData[locationOffset] & 0xFF) << 16) |
                             ((regionData[locationOffset + 1] & 0xFF) << 8) |
                             (regionData[locationOffset + 2] & 0xFF);

            // Read 1-byte sector count
            int sectorCount = regionData[locationOffset + 3] & 0xFF;

            // Sectors are 4096-byte units, so offset 2 with count 1 means bytes 8192 to 12287.
            chunkOffsets[i] = offsetValue * 4096; // Convert sectors to bytes
            chunkSizes[i] = sectorCount * 4096;

            // Empty chunk (no data)
            if (offsetValue == 0 || sectorCount == 0) {
                // Unused slots stay marked not inhabited and are counted as neither kept nor
                // removed. They stay empty in the rebuilt file.
                continue;
            }

            // Check if chunk is inhabited
            chunkInhabited[i] = isChunkInhabited(regionData, chunkOffsets[i], chunkSizes[i]);

            if (chunkInhabited[i]) {
                chunksKept++;
            } else {
                chunksRemoved++;
            }
        }

        // If all chunks are inhabited or all are empty, no need to rewrite
        if (chunksRemoved == 0) {
            // Returning before the rebuild leaves the file untouched byte for byte.
            return new PruneRegionResult(true, chunksRemoved, chunksKept);
        }

        // Rebuild region file with only inhabited chunks
        ByteArrayOutputStream newRegionData = new ByteArrayOutputStream();

        // Write placeholder header (will be filled in later)
        byte[] newHeader = new byte[CHUNK_HEADER_SIZE];
        // Reserving 8192 zero bytes puts the first chunk at sector 2 or later. The tables are
        // filled into the finished array afterwards.
        newRegionData.write(newHeader);

        // Write chunk data for inhabited chunks
        int[] newOffsets = new int[REGION_SIZE * REGION_SIZE];
        int[] newSizes = new int[REGION_SIZE * REGION_SIZE];

        for (int i = 0; i < REGION_SIZE * REGION_SIZE; i++) {
            // Only slots that hold data and passed the InhabitedTime check are copied. Every other
            // slot keeps offset and count 0, which marks it empty.
            if (chunkOffsets[i] > 0 && chunkInhabited[i]) {
                // Pad to 4KB boundary
                int currentPos = newRegionData.size();
                // Aligns each chunk to a sector start. For example, position 9000 gets 3288 bytes
                // of padding to reach 12288, which is recorded as sector 3.
                int padding = (4096 - (currentPos % 4096)) % 4096;
                newRegionData.write(new byte[padding]);

                // Record new offset
                int newOffset = newRegionData.size();
                newOffsets[i] = newOffset / 4096;

                // Copy chunk data
                int chunkDataLength = Math.min(chunkSizes[i], regionData.length - chunkOffsets[i]);
                // Copies the chunk's whole stored sector span, clipped where the original file
                // ends early. The new count rounds up, so 5000 bytes gives 2 sectors.
                newRegionData.write(regionData, chunkOffsets[i], chunkDataLength);

                // Record new size (in sectors)
                newSizes[i] = (chunkDataLength + 4095) / 4096;
            }
        }

        // Write new header
        byte[] finalData = newRegionData.toByteArray();
        for (int i = 0; i < REGION_SIZE * REGION_SIZE; i++) {
            int locationOffset = i * 4;
            // Uses the same big-endian layout as read above: a 3-byte offset plus a 1-byte count,
            // written over the zero placeholder.
            finalData[locationOffset] = (byte)((newOffsets[i] >> 16) & 0xFF);
            finalData[locationOffset + 1] = (byte)((newOffsets[i] >> 8) & 0xFF);
            finalData[locationOffset + 2] = (byte)(newOffsets[i] & 0xFF);
            finalData[locationOffset + 3] = (byte)(newSizes[i]);
        }

        // Copy timestamps from original file
        System.arraycopy(regionData, 4096, finalData, 4096, 4096);

        // Write new region file
        Files.write(regionFile, finalData);

        return new PruneRegionResult(true, chunksRemoved, chunksKept);
    }

    /**
     * Check if a chunk has InhabitedTime > 0.
     *
     * <p>
     * The NBT data is not parsed; the InhabitedTime tag is located by searching
     * the decompressed bytes for its name.
     * </p>
     *
     * @param regionData Region file contents
     * @param offset Chunk offset in file
     * @param size Chunk size in bytes
     * @return true if chunk is inhabited
     */
    private static boolean isChunkInhabited(byte[] regionData, int offset, int size) {
        // At least the 4-byte length and the compression byte must lie inside the file. Otherwise
        // the chunk counts as uninhabited and is removed.
        if (offset + 5 > regionData.length) {
            return false;
        }

        // Any failure while reading or decompressing, including a truncated stream, reaches the
        // catch below and the chunk is removed.
        try {
            // Read chunk length (4 bytes, big-endian)
            int chunkLength = ((regionData[offset] & 0xFF) << 24) |
                             ((regionData[offset + 1] & 0xFF) << 16) |
                             ((regionData[offset + 2] & 0xFF) << 8) |
                             (regionData[offset + 3] & 0xFF);

            // The length counts the compression byte plus the payload, so it must fit in the
            // chunk's sectors after the 4-byte length field.
            if (chunkLength <= 0 || chunkLength > size - 4) {
                return false;
            }

            // Read compression type (1 byte)
            int compressionType = regionData[offset + 4] & 0xFF;

            // Decompress chunk data
            byte[] compressedData = Arrays.copyOfRange(regionData, offset + 5, offset + 5 + chunkLength);
            byte[] decompressedData;

            // Type 2 is zlib and type 1 is GZip. Any other type keeps the chunk without reading
            // it.
            if (compressionType == 2) {
                // Zlib compression
                decompressedData = decompress(compressedData);
            } else if (compressionType == 1) {
                // GZip compression
                decompressedData = decompressGZip(compressedData);
            } else {
                // Unknown compression, assume inhabited to be safe
                return true;
            }

            // Search for "InhabitedTime" in decompressed NBT data
            // This is a heuristic - searching for the string "InhabitedTime" followed by a long value
            byte[] searchBytes = "InhabitedTime".getBytes(StandardCharsets.UTF_8);

            // Stops so that at least 11 bytes follow a match. With the 13-byte name, a 100-byte
            // buffer is searched at positions 0 to 76.
            for (int i = 0; i < decompressedData.length - searchBytes.length - 10; i++) {
                boolean found = true;
                for (int j = 0; j < searchBytes.length; j++) {
                    if (decompressedData[i + j] != searchBytes[j]) {
                        found = false;
                        break;
                    }
                }

                // In NBT a named tag's payload follows its name directly, so the next 8 bytes are
                // the long value. The first match decides, and later occurrences are ignored.
                if (found) {
                    // Found "InhabitedTime" - next 8 bytes are the long value (big-endian)
                    int valueOffset = i + searchBytes.length;
                    if (valueOffset + 8 <= decompressedData.length) {
                        long inhabitedTime = 0;
                        for (int b = 0; b < 8; b++) {
                            // Big-endian, so bytes 00 00 00 00 00 00 01 2C give 300. A value with
                            // the top bit set reads as negative and fails the > 0 test.
                            inhabitedTime = (inhabitedTime << 8) | (decompressedData[valueOffset + b] & 0xFF);
                        }

                        // Chunk is inhabited if InhabitedTime > 0
                        return inhabitedTime > 0;
                    }
                }
            }

            // InhabitedTime not found - treat the chunk as uninhabited
            return false;

        } catch (Exception e) {
            // Error reading chunk - treat it as uninhabited
            return false;
        }
    }

    /**
     * Decompress GZip data (used in NBT format).
     */
    private static byte[] decompressGZip(byte[] compressedData) throws IOException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
             GZIPInputStream gis = new GZIPInputStream(bis);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = gis.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }

            return bos.toByteArray();
        }
    }

    /**
     * Decompress Zlib data.
     */
    private static byte[] decompress(byte[] compressedData) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(compressedData);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // inflate returns 0 when it needs more input or a preset dictionary. Without this
                // check, a stream that ends early would keep finished() false and loop forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Chunk data is truncated");
                }
                outputStream.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException("Failed to decompress chunk data", e);
        } finally {
            // Releases the inflater's native memory on every path, including the exception ones.
            inflater.end();
        }

        return outputStream.toByteArray();
    }
}
