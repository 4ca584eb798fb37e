/*
 * Reads an archive built from blocks that each carry a four-byte tag: a header with an INFO block
 * that fixes the accepted version, then FIL blocks that each hold a fixed-size entry record
 * followed by that entry's bytes. readFileVersion opens the file, parses only the header and
 * returns its build number. unpack parses the header, then walks block by block, copying each
 * entry into a target directory and updating an optional Progress. Integers are four-byte
 * little-endian, and parse failures are printed to standard output and returned as false or -1.
 */
package com.talvitia.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

//--------------------------------------------------------------------------- Class Definition

//
//  Archive reader for the Jet archive format.  Includes the ability
//  to unpack the archive to a directory.
//
public class N3vJetArchive
{

    //--------------------------------------------------------------------------- public Constants
    public static final int fileLengthSize = 260;

    //--------------------------------------------------------------------------- Member Data
    File file;

    //--------------------------------------------------------------------------- public External Classes

    static public class Progress
    {
        /**
         * The constructor is package-private, so only code in this package can create a Progress.
         */
        Progress() {}
        /**
         * Fraction of the archive file passed so far, from 0 to 1; unpack overwrites it as it
         * advances.
         */
        public float progress = 0.0f;
    }

    //--------------------------------------------------------------------------- Private Classes

    //
    //  struct declared only as a class to make loading and using from
    //  other code convenient.
    //
    private class ArchiveInfo
    {
        //------------------------------------------------------------------ Member Data
        Block block;
        String arch;
        String signature;

        /**
         * Both bounds equal 1 * 256 + 2 = 258, so exactly one version value is accepted.
         */
        final int firstValidVers = 1 * 0x100 + 2;
        final int lastValidVers = 1 * 0x100 + 2;

        int version;
        int direntries;
        int indexOffset;
        int archiveBuildVersion;
        int archiveProductCode;
        int reserved3;
        int reserved4;

        //------------------------------------------------------------------ read

        //
        //  returns true if it reads the ArchiveInfo portion of the archive successfully.
        //  It also ensures that the archive is of a version that is handled.
        //
        boolean read( RandomAccessFile fis )
        {
            // Fields are checked in order: the tag "ARCH", an INFO block header, the signature
            // "0CRA", the version, then four ints. Every check must pass to return true.
            boolean ret = false;
            try
            {
                arch = readFixedString(fis, 4);
                if( arch.equals( "ARCH" ) )
                {
                    block = new Block();
                    if( block.read( fis, "INFO" ) )
                    {
                        signature = readFixedString(fis, 4);
                        if( signature.equals( "0CRA" ) )
                        {
                            version = readInt( fis );
                            if( version >= firstValidVers && version <= lastValidVers )
                            {
                                direntries = readInt( fis );
                                indexOffset = readInt( fis );
                                archiveBuildVersion = readInt( fis );
                                archiveProductCode = readInt( fis );

                                // Jumps to the end of the INFO block, skipping any remaining
                                // fields such as the reserved ones, so the file pointer sits at
                                // the first block after the header.
                                block.seekEnd( fis );
                                ret = true;
                            }
                            else
                            {
                                System.out.println( "ArchiveInfo::read invalid archive version: " + version + ".  Expected range: " + firstValidVers + " - " + lastValidVers );
                            }
                        }
                        else
                        {
                            System.out.println( "ArchiveInfo::read invalid signature string: " + signature );
                        }
                    }
                }
                else
                {
                    System.out.println( "ArchiveInfo::read invalid header string: " + arch );
                }
            }
            catch( IOException ex )
            {
                System.out.println( "ArchiveInfo::read exception: \"" + ex.toString() );
            }
            return ret;
        }
    }

    //
    //  struct declared only as a class to make loading and using from
    //  other code convenient.
    //
    private class Block
    {
        //------------------------------------------------------------------ Member Data
        String blockType;
        /**
         * Payload length in bytes, not counting the eight-byte tag-and-size header.
         */
        int blockSize;

        /**
         * File offset just past the header, where the payload starts; seekEnd lands at blockPos +
         * blockSize.
         */
        long blockPos = 0;
        //------------------------------------------------------------------ read

        boolean read( RandomAccessFile fis, String blockName )
        {
            // Tag and size are stored even when the tag does not match, so unpack can check isType
            // and skip the block. At end of file readFixedString yields "", which matches no tag.
            boolean ret = false;
            try
            {
                blockType = readFixedString(fis, 4);
                blockSize = readInt( fis );
                blockPos = fis.getFilePointer();

                if( blockType.equals( blockName ) )
                    ret = true;
                else
                    System.out.println( "Block::read invalid block header string." );
            }
            catch( IOException ex )
            {
                System.out.println( "Block::read exception: \"" + ex.toString() );
            }

            return ret;
        }

        //------------------------------------------------------------------ isType

        boolean isType( String ts )
        {
            return blockType.equals( ts );
        }

        //------------------------------------------------------------------ seekStart

        boolean seekStart( RandomAccessFile fis )
        {
            boolean ret = false;
            try
            {
                fis.seek( blockPos );
                ret = true;
            }
            catch( IOException ex )
            {
                System.out.println( "Block::seekStart exception: \"" + ex.toString() );
            }
            return ret;
        }

        //------------------------------------------------------------------ seekEnd

        boolean seekEnd( RandomAccessFile fis )
        {
            boolean ret = false;
            try
            {
                fis.seek( blockPos + blockSize );
                ret = true;
            }
            catch( IOException ex )
            {
                System.out.println( "Block::seekEnd exception: \"" + ex.toString() );
            }
            return ret;
        }
    }

    //
    //  struct declared only as a class to make loading and using from
    //  other code convenient.
    //
    private class JetEntry
    {
        String filename;
        int filesize;
        int rawsize;
        int crc;
        int ctime;
        int atime;
        int mtime;
        int attrib;

        boolean read( RandomAccessFile fis )
        {
            boolean ret = false;
            try
            {
                // Entry record layout: a 260-byte name field, then seven ints, 288 bytes in all.
                // The entry's raw bytes follow the record.
                final int chsize = fileLengthSize;
                byte[] buffer = new byte[ chsize ];

                if( fis.read( buffer ) != chsize )
                    System.out.println( "JetEntry::read Failed to read path name." );
                else
                {
                    int filenameSize = 0;
                    // The name ends at the first zero byte, or fills all 260 bytes if there is
                    // none. It is decoded with the platform default charset.
                    for( int i = 0; i < buffer.length && buffer[ i ] != 0; ++i )
                        ++filenameSize;
                    filename = new String( buffer, 0, filenameSize );

                    filesize = readInt( fis );
                    // rawsize is the number of stored bytes that unpack copies or skips after this
                    // record.
                    rawsize = readInt( fis );
                    crc = readInt( fis );
                    ctime = readInt( fis );
                    atime = readInt( fis );
                    mtime = readInt( fis );
                    attrib = readInt( fis );

                    ret = true;
                }
            }
            catch( IOException ex )
            {
                System.out.println( "JetEntry::read exception: \"" + ex.toString() );
            }

            return ret;
        }
    }

    //--------------------------------------------------------------------------- Initialization

    //------------------------------------------------------------------ N3vJetArchive Constructor
    N3vJetArchive( File file )
    {
        this.file = file;
    }

    //--------------------------------------------------------------------------- Private methods

    //------------------------------------------------------------------ readFixedString
    private String readFixedString( RandomAccessFile fis, int chsize ) throws IOException
    {
        byte[] buffer = new byte[ chsize ];

        String ret;
        // A short read yields "" instead of throwing, so callers see a tag that matches nothing.
        if( fis.read( buffer, 0, buffer.length ) != buffer.length )
        {
            ret = "";
        }
        else
            ret = new String( buffer );
        return ret;
    }

    //------------------------------------------------------------------ readInt
    private int readInt( RandomAccessFile fis ) throws IOException
    {
        byte buffer[] = new byte[4];
        int i = 0;

        // A short read gives 0, which cannot be told apart from a stored zero.
        if( fis.read( buffer, 0, buffer.length ) != buffer.length )
            i = 0;
        else
        {
            int i3 = buffer[ 3 ] & 0xFF;
            int i2 = buffer[ 2 ] & 0xFF;
            int i1 = buffer[ 1 ] & 0xFF;
            int i0 = buffer[ 0 ] & 0xFF;

            // Little-endian order: the bytes 01 02 00 00 give 0x0201 = 513.
            i = ( i3 << 24 ) | ( i2 << 16 ) | ( i1 << 8 ) | ( i0 << 0 );
        }

        return i;
    }

    //------------------------------------------------------------------ isInsideDir
    private boolean isInsideDir( File dir, String name ) throws IOException
    {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as /out2/x from counting as inside /out.
        if( !base.endsWith( File.separator ) )
            base = base + File.separator;
        // Backslashes become slashes, so backslash-separated names resolve as nested paths.
        // Canonicalisation collapses .. segments, so a name like ../x resolves outside dir and
        // fails the prefix test. An empty name resolves to dir itself and also fails.
        String target = new File( dir, name.replace( '\\', '/' ) ).getCanonicalPath();
        return target.startsWith( base );
    }

    //--------------------------------------------------------------------------- Methods

    //------------------------------------------------------------------ readFileVersion
    protected int readFileVersion()
    {
        // Stays -1 when the file cannot be opened or its header fails validation.
        int ret = -1;

        try
        {
            RandomAccessFile fis = new RandomAccessFile( file, "r" );
            ArchiveInfo archiveInfo = new ArchiveInfo();
            if( archiveInfo.read( fis ) == true )
            {
                ret = archiveInfo.archiveBuildVersion;
            }
            fis.close();
        }
        catch( IOException ex )
        {
            System.out.println( "readFileVersion exception: \"" + ex.toString() + "\" occured while accessing " + file.getAbsolutePath() );
        }

        return ret;
    }

    //------------------------------------------------------------------ unpack
    protected boolean unpack( File dir, Progress progress )
    {
        boolean ret = false;

        try {
            // mkdirs signals failure by returning false rather than throwing, so this catch only
            // covers exceptions such as a security check.
            dir.mkdirs();
        } catch( Exception ex ) {
            System.out.println( "N3vJetArchive.unpack() Exception " + ex.toString() + ", thrown while making target directory for jar file unpack." );
            return false;
        }

        // try-with-resources closes the file on every exit, including the IOException path.
        try( RandomAccessFile fis = new RandomAccessFile( file, "r" ) )
        {
            ArchiveInfo archiveInfo = new ArchiveInfo();
            // Held as a float so the division below yields a fraction rather than an integer
            // quotient.
            float filelength = fis.length();
            if( archiveInfo.read( fis ) == true )
            {
                //  Archive info in hand, just dig out files and unpack.
                boolean doingStuff = true;
                while( doingStuff )
                {
                    Block block = new Block();
                    // False means either the tag differs or the header read failed; the else
                    // branch then decides by the tag that was read.
                    if( block.read( fis, "FIL " ) )
                    {
                        JetEntry entry = new JetEntry();
                        if( entry.read( fis ) )
                        {
                            if( isInsideDir( dir, entry.filename ) )
                                N3vFileUtil.copySubFile(fis, dir, entry.filename, entry.rawsize);
                            else
                            {
                                System.out.println( "N3vJetArchive.unpack() skipping entry outside target directory: " + entry.filename );
                                // Skips the entry's bytes so the next pass starts at the following
                                // block header.
                                fis.seek( fis.getFilePointer() + entry.rawsize );
                            }
                        }
                        else
                            throw new IOException( "Failed to read the entry after a FIL block." );
                    }
                    else
                    {
                        //  Any block other than FIL ends the walk, except an
                        //  IDX block, which is skipped over.
                        if( !block.isType( "IDX " ) )
                            doingStuff = false;

                        // For an IDX block this moves past its payload so the walk continues at
                        // the next block.
                        block.seekEnd(fis);
                    }
                    if( progress != null )
                    {
                        long filepos = fis.getFilePointer();
                        // For example, at offset 500 in a 1000-byte file, progress becomes 0.5.
                        progress.progress = filepos / filelength;
                    }
                }
                if( progress != null )
                    progress.progress = 1.f;

                // True once the walk ends normally: an unknown tag or end of file stops it without
                // failure, while a bad entry record throws and yields false.
                ret = true;
            }
        }
        catch( IOException ex )
        {
            System.out.println( "unpack exception: \"" + ex.toString() + "\" occured while accessing " + file.getAbsolutePath() );
        }

        return ret;
    }
}
