/*
 * Builds the archive bytes in memory and writes them in one call. Every block is a 4-byte type, a
 * little-endian int body length, then the body. Each name is zero-padded to
 * N3vJetArchive.fileLengthSize, and a longer name throws from arraycopy.
 */
package com.talvitia.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

// Writes Jet archives (version 1.2): an INFO block, an IDX block, a FIL block for each name and content.
class JetWriter
{
    static File write(File file, int buildVersion, String... namesAndContents) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("ARCH".getBytes());
        // The INFO body is 0CRA plus five ints, 24 bytes: the second int is the entry count (one
        // per name and content pair) and the fourth is buildVersion. With its header the block is
        // 32 bytes.
        block(out, "INFO", join("0CRA".getBytes(), ints(0x102, namesAndContents.length / 2, 0, buildVersion, 1)));
        // An IDX block holding two zero ints.
        block(out, "IDX ", ints(0, 0));
        for (int i = 0; i < namesAndContents.length; i += 2)
        {
            byte[] name = new byte[N3vJetArchive.fileLengthSize];
            byte[] given = namesAndContents[i].getBytes();
            System.arraycopy(given, 0, name, 0, given.length);
            byte[] data = namesAndContents[i + 1].getBytes();
            // The FIL body is the padded name, the content length written twice, five zero ints,
            // then the content.
            block(out, "FIL ", join(name, ints(data.length, data.length, 0, 0, 0, 0, 0), data));
        }
        // Creates parent folders for nested targets such as PVRTC/Data.ja.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private static void block(ByteArrayOutputStream out, String type, byte[] body) throws IOException
    {
        out.write(join(type.getBytes(), ints(body.length), body));
    }

    private static byte[] ints(int... values)
    {
        // Little-endian, so 0x102 is written as the bytes 02 01 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values)
            buffer.putInt(v);
        return buffer.array();
    }

    private static byte[] join(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
