/*
 * Stand-in for the maker's scanning library, which is not served: a small working replacement
 * with only the members the client calls (see README, "stubs/").
 */
package scanner;

import com.telralix.insight.scan.model.ScanConfiguration;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Walks the scan roots: directories are walked, archives of a recognised type are opened (nested
 * ones too), and every file is recorded with its SHA-1.
 */
public class FileScanTask
{

    private final ScanResultWriter results;

    private final Collection<? extends File> roots;

    public FileScanTask( ScanResultWriter results, Collection<? extends File> roots )
    {
        this.results = results;
        this.roots = roots;
    }

    ScanConfiguration getConfiguration()
    {
        return results.getConfiguration();
    }

    void run( Set<String> archiveTypes )
        throws IOException
    {
        for ( File root : roots )
        {
            scanFile( root, root.getName(), archiveTypes );
        }
    }

    private void scanFile( File file, String path, Set<String> archiveTypes )
        throws IOException
    {
        if ( file.isDirectory() )
        {
            File[] children = file.listFiles();
            if ( children == null )
            {
                results.inaccessible( path );
                return;
            }
            results.directory();
            Arrays.sort( children );
            for ( File child : children )
            {
                scanFile( child, path + "/" + child.getName(), archiveTypes );
            }
        }
        else if ( !file.isFile() || !file.canRead() )
        {
            results.inaccessible( path );
        }
        else
        {
            try ( InputStream in = new FileInputStream( file ) )
            {
                scanStream( in, path, archiveTypes );
            }
        }
    }

    private void scanStream( InputStream in, String path, Set<String> archiveTypes )
        throws IOException
    {
        if ( !isArchive( path, archiveTypes ) )
        {
            results.file( path, sha1( in ) );
            return;
        }
        byte[] data = in.readAllBytes();
        try ( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( data ) ) )
        {
            ZipEntry entry = zip.getNextEntry();
            // A file that is no zip at all yields no entry rather than an exception.
            if ( entry == null && ( data.length < 2 || data[0] != 'P' || data[1] != 'K' ) )
            {
                throw new ZipException( "not a zip archive" );
            }
            for ( ; entry != null; entry = zip.getNextEntry() )
            {
                if ( !entry.isDirectory() )
                {
                    scanStream( zip, path + "!/" + entry.getName(), archiveTypes );
                }
            }
        }
        catch ( ZipException | EOFException e )
        {
            results.error( path, e );
            return;
        }
        results.archive( path, sha1( new ByteArrayInputStream( data ) ) );
    }

    private static boolean isArchive( String path, Set<String> archiveTypes )
    {
        String name = path.toLowerCase( Locale.ROOT );
        for ( String type : archiveTypes )
        {
            if ( name.endsWith( "." + type ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the stream in pieces, so a large file is never held in memory whole.
     */
    private static String sha1( InputStream in )
        throws IOException
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
            byte[] buffer = new byte[8192];
            for ( int n = in.read( buffer ); n != -1; n = in.read( buffer ) )
            {
                digest.update( buffer, 0, n );
            }
            return String.format( "%040x", new BigInteger( 1, digest.digest() ) );
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new IllegalStateException( e );
        }
    }

}
