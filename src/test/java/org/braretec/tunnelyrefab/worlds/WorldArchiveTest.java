package org.braretec.tunnelyrefab.worlds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldArchiveTest {

    /**
     * Two real files, one in a subfolder, plus session.lock, which archives must leave out.
     */
    static Path makeWorld(Path saves, String name) throws Exception {
        Path world = saves.resolve(name);
        Files.createDirectories(world.resolve("data"));
        Files.writeString(world.resolve("level.dat"), "level data of " + name);
        Files.write(world.resolve("data").resolve("raids.dat"), new byte[]{1, 2, 3, 4, 5});
        Files.writeString(world.resolve("session.lock"), "locked");
        return world;
    }

    private static void assertSameWorld(Path world, Path extracted) throws Exception {
        assertEquals(Files.readString(world.resolve("level.dat")), Files.readString(extracted.resolve("level.dat")));
        assertArrayEquals(Files.readAllBytes(world.resolve("data/raids.dat")), Files.readAllBytes(extracted.resolve("data/raids.dat")));
        assertFalse(Files.exists(extracted.resolve("session.lock")), "session.lock stays out of archives");
    }

    @Test
    void gzipAndZipArchivesRoundTripWithoutTheSessionLock(@TempDir Path dir) throws Exception {
        Path world = makeWorld(dir, "Home");

        Path tgz = dir.resolve("out").resolve("home.tar.gz");
        assertTrue(WorldCompressorGzip.compress(world, tgz).isSuccess());
        WorldCompressorGzip.DecompressResult fromTgz = WorldCompressorGzip.decompress(tgz, dir.resolve("a"));
        // Exactly two files come out, level.dat and data/raids.dat, because session.lock was never
        // archived.
        assertEquals(2, fromTgz.getFilesExtracted());
        assertSameWorld(world, dir.resolve("a"));

        Path zip = dir.resolve("out").resolve("home.zip");
        assertTrue(WorldCompressor.compress(world, zip).isSuccess());
        assertTrue(WorldCompressor.decompress(zip, dir.resolve("b")).isSuccess());
        assertSameWorld(world, dir.resolve("b"));
    }

    @Test
    void aFileThatCannotBeReadFailsTheArchive(@TempDir Path dir) throws Exception {
        Path world = makeWorld(dir, "Gone");
        // A dangling symbolic link is listed but cannot be read. Both compressors must then fail
        // as a whole rather than skip the file.
        Files.createSymbolicLink(world.resolve("data").resolve("removed.dat"), dir.resolve("no-such-file"));

        assertFalse(WorldCompressorGzip.compress(world, dir.resolve("gone.tar.gz")).isSuccess());
        assertFalse(WorldCompressor.compress(world, dir.resolve("gone.zip")).isSuccess());
    }

    @Test
    void entriesThatClimbOutOfTheTargetAreSkipped(@TempDir Path dir) throws Exception {
        // The archives are built with the raw library streams, so they can hold entry names that
        // climb out with "..".
        byte[] evil = "evil".getBytes(StandardCharsets.UTF_8);
        Path tgz = dir.resolve("evil.tar.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(tgz));
             TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            for (String name : List.of("../escaped.txt", "ok.txt")) {
                TarArchiveEntry entry = new TarArchiveEntry(name);
                entry.setSize(evil.length);
                tar.putArchiveEntry(entry);
                tar.write(evil);
                tar.closeArchiveEntry();
            }
        }
        Path zip = dir.resolve("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../escaped-zip.txt"));
            out.write(evil);
            out.closeEntry();
        }

        Path target = dir.resolve("target");
        // Only ok.txt counts. The climbing entry is skipped rather than written under target or
        // its parent.
        assertEquals(1, WorldCompressorGzip.decompress(tgz, target).getFilesExtracted());
        WorldCompressor.decompress(zip, target);
        assertTrue(Files.exists(target.resolve("ok.txt")));
        // dir is the parent of target, where "../" would have landed.
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
        assertFalse(Files.exists(dir.resolve("escaped-zip.txt")));
    }

    @Test
    void scannerFlagsExecutablesAndScriptsAndPassesACleanWorld(@TempDir Path dir) throws Exception {
        Path world = makeWorld(dir, "Clean");
        WorldScannerUtil.ScanResult clean = WorldScannerUtil.scanWorld(world);
        assertTrue(clean.isSafe());
        // A clean world counts all three files, session.lock included.
        assertEquals(3, clean.getFileCount());

        // The upper-case .BAT must still be caught. Blocked paths come back relative to the world,
        // with forward slashes.
        Files.writeString(world.resolve("data").resolve("run.BAT"), "@echo off");
        Files.writeString(world.resolve("payload.jar"), "PK");
        WorldScannerUtil.ScanResult dirty = WorldScannerUtil.scanWorld(world);
        assertFalse(dirty.isSafe());
        // Sorted because the scanner's order is not relied on.
        assertEquals(List.of("data/run.BAT", "payload.jar"), dirty.getBlockedFiles().stream().sorted().toList());
        // 1572864 bytes = 1.5 × 1024 × 1024, so the units step by 1024. Anything under 1024 stays
        // in B.
        assertEquals("1.5 MB", WorldScannerUtil.formatSize(1572864));
        assertEquals("512 B", WorldScannerUtil.formatSize(512));
    }
}
