package com.talvitia.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

//
//  File helpers shared by the launcher, the archive unpacker and the
//  preferences service.
//
public class N3vFileUtil
{
    //------------------------------------------------------------------ deleteFile

    //
    //  Deletes the file or folder 'name' under 'baseDir'.
    //
    public static void deleteFile( String baseDir, String name )
    {
        deleteFile( new File( baseDir, name ).getPath() );
    }

    //
    //  Deletes a file, or a folder with all it holds.
    //
    public static void deleteFile( String path )
    {
        File file = new File( path );
        File[] children = file.listFiles();
        if( children != null )
        {
            for( File child : children )
                deleteFile( child.getPath() );
        }
        file.delete();
    }

    //------------------------------------------------------------------ copySubFile

    //
    //  Writes the next 'length' bytes of 'in' to the file 'name' under 'dir',
    //  making its folders.  Archive names may use '\' as the separator.
    //
    public static void copySubFile( RandomAccessFile in, File dir, String name, int length ) throws IOException
    {
        File target = new File( dir, name.replace( '\\', '/' ) );
        mkdirsForFile( target );

        OutputStream out = new FileOutputStream( target );
        try
        {
            byte[] buffer = new byte[ 64 * 1024 ];
            int remaining = length;
            while( remaining > 0 )
            {
                int n = in.read( buffer, 0, Math.min( buffer.length, remaining ) );
                if( n < 0 )
                    throw new IOException( "Unexpected end of archive while writing " + target.getPath() );
                out.write( buffer, 0, n );
                remaining -= n;
            }
        }
        finally
        {
            out.close();
        }
    }

    //------------------------------------------------------------------ mkdirsForFile

    public static void mkdirsForFile( File file )
    {
        File parent = file.getParentFile();
        if( parent != null )
            parent.mkdirs();
    }

    //------------------------------------------------------------------ copyFile

    public static void copyFile( File from, File to ) throws IOException
    {
        Files.copy( from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING );
    }
}
