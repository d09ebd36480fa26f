/*
 * Builds region files by hand to test WorldChunkPruner, which is expected to drop chunks whose
 * InhabitedTime is zero and to shorten the file. chunkData makes an uncompressed zlib stream
 * carrying the InhabitedTime name and value. region packs such streams one per 4 KiB sector behind
 * an 8 KiB header. The tests read back the kept and removed counts, the file size and the cleared
 * location entry, and pruneWorld is given the folder that holds region.
 */
package org.braretec.tunnelyrefab.worlds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldChunkPrunerTest {

    /** Zlib-stored NBT-like bytes holding InhabitedTime = value, padded to payloadSize. */
    static byte[] chunkData(long inhabitedTime, int payloadSize) {
        // After the 13-byte name and the 8-byte value, the rest of the payload stays zero and only
        // pads it to payloadSize.
        ByteBuffer payload = ByteBuffer.allocate(payloadSize);
        payload.put("InhabitedTime".getBytes(StandardCharsets.UTF_8)).putLong(inhabitedTime);
        // NO_COMPRESSION keeps the output size predictable: 2 header bytes, a 5-byte stored block
        // header, the payload and a 4-byte checksum, so 4080 bytes become 4091.
        Deflater deflater = new Deflater(Deflater.NO_COMPRESSION);
        deflater.setInput(payload.array());
        deflater.finish();
        // The 64 spare bytes cover that overhead for a single stored block.
        byte[] buffer = new byte[payloadSize + 64];
        int length = deflater.deflate(buffer);
        deflater.end();
        return java.util.Arrays.copyOf(buffer, length);
    }

    /** A region file whose chunks each take one 4 KiB sector, starting at sector 2. */
    static byte[] region(byte[]... chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[8192];
        for (int i = 0; i < chunks.length; i++) {
            // In location entry i, bytes 0 and 1 stay zero, so the sector offset is 2 + i, and
            // byte 3 says the chunk takes one sector; the byte cast only holds offsets that fit in
            // one byte.
            header[i * 4 + 2] = (byte) (2 + i);
            header[i * 4 + 3] = 1;
        }
        out.writeBytes(header);
        for (byte[] zlib : chunks) {
            ByteBuffer sector = ByteBuffer.allocate(4096);
            // Each sector holds a 4-byte length that counts the data plus the compression byte 2,
            // then the zlib data; more than 4091 zlib bytes would overflow the 4096-byte buffer.
            sector.putInt(zlib.length + 1).put((byte) 2).put(zlib);
            out.writeBytes(sector.array());
        }
        return out.toByteArray();
    }

    @Test
    void dropsUnvisitedChunksAndKeepsOneThatFillsItsSector(@TempDir Path dir) throws Exception {
        byte[] full = chunkData(1200, 4080); // 4091 zlib bytes: length field 4092 = sector size - 4
        assertEquals(4091, full.length);
        byte[] unvisited = chunkData(0, 100);
        Path regionDir = Files.createDirectories(dir.resolve("region"));
        Path file = regionDir.resolve("r.0.0.mca");
        Files.write(file, region(full, unvisited));

        WorldChunkPruner.PruneResult result = WorldChunkPruner.pruneWorld(dir, null);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(1, result.getChunksKept());
        assertEquals(1, result.getChunksRemoved());
        byte[] pruned = Files.readAllBytes(file);
        // Two header sectors plus the kept chunk's one sector make 3 × 4096 = 12288 bytes.
        assertEquals(3 * 4096, pruned.length);
        assertEquals(0, pruned[4 + 2]); // the unvisited chunk's location is cleared
    }

    @Test
    void aTruncatedChunkIsReadAsUninhabited(@TempDir Path dir) throws Exception {
        // The 20 bytes kept are the 7 bytes of zlib and block header plus the 13-byte name, so the
        // value is cut off, and the sector's length field reads 21.
        byte[] truncated = java.util.Arrays.copyOf(chunkData(500, 100), 20);
        Files.write(Files.createDirectories(dir.resolve("region")).resolve("r.0.0.mca"), region(chunkData(900, 100), truncated));

        // Runs preemptively with a 5-second limit, so a pruneWorld call that never returns fails
        // the test rather than hanging the run.
        WorldChunkPruner.PruneResult result = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
                () -> WorldChunkPruner.pruneWorld(dir, null));

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(1, result.getChunksKept());
        assertEquals(1, result.getChunksRemoved());
    }

    @Test
    void aWorldWithoutRegionsIsReported(@TempDir Path dir) {
        // dir has no region folder at all.
        WorldChunkPruner.PruneResult result = WorldChunkPruner.pruneWorld(dir, null);
        assertFalse(result.isSuccess());
        assertEquals("No region directories found", result.getMessage());
    }
}
