/*
 * Stand-in for the maker's scanning library, which is not served: a small working replacement
 * with only the members the client calls (see README, "stubs/").
 */
package scanner;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records what a file scan finds: counts in the scan's summary, entries in the scan file. Classes in
 * the configuration's proprietaryPackages are written without their names.
 */
public class ScanResultWriter
{

    private static final Logger logger = LoggerFactory.getLogger( ScanResultWriter.class );

    private final Scan scan;

    private final ScanWriter writer;

    private final List<String> hiddenPackages = new ArrayList<String>();

    public ScanResultWriter( Scan scan, ScanWriter writer )
    {
        this.scan = scan;
        this.writer = writer;
        for ( String pkg : scan.getConfiguration().getProperties().getProperty( "proprietaryPackages" ).split( "[,\\s]+" ) )
        {
            if ( !pkg.isEmpty() )
            {
                hiddenPackages.add( "/" + pkg.replace( '.', '/' ) + "/" );
            }
        }
    }

    ScanConfiguration getConfiguration()
    {
        return scan.getConfiguration();
    }

    void directory()
    {
        scan.getSummary().addDirectory();
    }

    void archive( String path, String sha1 )
        throws IOException
    {
        scan.getSummary().addArchive();
        writer.writeEntry( "archive", path, sha1 );
    }

    void file( String path, String sha1 )
        throws IOException
    {
        scan.getSummary().addFile();
        writer.writeEntry( "file", isHidden( path ) ? null : path, sha1 );
    }

    void inaccessible( String path )
    {
        scan.getSummary().addInaccessibleFile();
        logger.warn( "Could not read {}", path );
    }

    void error( String path, Exception e )
    {
        scan.getSummary().addError();
        logger.warn( "Could not scan {}: {}", path, e.toString() );
    }

    private boolean isHidden( String path )
    {
        if ( path.endsWith( ".class" ) )
        {
            // e.g. app.war!/WEB-INF/classes/com/acme/A.class is in com.acme
            for ( String pkg : hiddenPackages )
            {
                if ( ( "/" + path ).contains( pkg ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

}
