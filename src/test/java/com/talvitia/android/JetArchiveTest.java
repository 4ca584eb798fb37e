/*
 * Tests N3vJetArchive on archives written by JetWriter. The tests cover reading the build version,
 * unpacking entries to their paths with progress, stopping at an unknown block, refusing a header
 * damaged at any of three places, and not writing an entry whose path climbs out of the target
 * folder.
 */
package com.talvitia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JetArchiveTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unpacksEachEntryToItsPathAndStopsAtAnUnknownBlock() throws Exception
    {
        // The backslash in routes\main.txt becomes a folder separator on unpack.
        File file = JetWriter.write(temp.newFile("good.ja"), 49743, "routes\\main.txt", "route", "top.txt", "top");
        // late.ja starts with ARCH (4 bytes) and its INFO block (8 + 4 + 5 × 4 = 32 bytes), 36 in
        // all. The bytes kept from 36 on are its IDX and FIL blocks. They follow the JUNK block,
        // so late.txt is written only if unpack reads past JUNK.
        byte[] late = Files.readAllBytes(JetWriter.write(temp.newFile("late.ja"), 1, "late.txt", "late").toPath());
        // Block type JUNK with a body length of zero.
        byte[] unknown = { 'J', 'U', 'N', 'K', 0, 0, 0, 0 };
        Files.write(file.toPath(), unknown, StandardOpenOption.APPEND);
        Files.write(file.toPath(), Arrays.copyOfRange(late, 36, late.length), StandardOpenOption.APPEND);
        N3vJetArchive archive = new N3vJetArchive(file);
        N3vJetArchive.Progress progress = new N3vJetArchive.Progress();
        File dir = new File(temp.getRoot(), "out");

        assertEquals(49743, archive.readFileVersion());
        assertTrue(archive.unpack(dir, progress));
        assertEquals("route", read(new File(dir, "routes/main.txt")));
        assertEquals("top", read(new File(dir, "top.txt")));
        assertFalse(new File(dir, "late.txt").exists());
        // Progress still reaches 1.0 even though blocks remain after the unknown one.
        assertEquals(1.0f, progress.progress, 0f);
    }

    @Test
    public void wrongHeaderSignatureOrVersionIsRefused() throws Exception
    {
        // ARCH at 0, 0CRA at 12, the archive version at 16.
        for (int offset : new int[] { 0, 12, 16 })
        {
            File file = JetWriter.write(temp.newFile(), 49743, "a.txt", "a");
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.seek(offset);
            raf.write('X');
            raf.close();
            N3vJetArchive archive = new N3vJetArchive(file);
            assertEquals(-1, archive.readFileVersion());
            // A null progress is accepted.
            assertFalse(archive.unpack(new File(temp.getRoot(), "out" + offset), null));
        }
    }

    @Test
    public void entryLeavingTheFolderIsNotWritten() throws Exception
    {
        // Unpacked from a/b, the path ..\..\x would land in the temp root. The entry after it must
        // still be written.
        File file = JetWriter.write(temp.newFile("evil.ja"), 1, "..\\..\\x", "evil", "ok.txt", "ok");
        File dir = new File(temp.getRoot(), "a/b");

        assertTrue(new N3vJetArchive(file).unpack(dir, null));
        assertFalse(new File(temp.getRoot(), "x").exists());
        // Only ok.txt is in dir, so the climbing entry left no folder behind either.
        assertArrayEquals(new String[] { "ok.txt" }, dir.list());
    }
}
