/*
 * Stand-in for the maker's scanning library, which is not served: a small working replacement
 * with only the members the client calls (see README, "stubs/").
 */
package scanner;

import com.telralix.insight.scan.model.ScanConfiguration;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Runs file scans.
 */
@Named
@Singleton
public class ScanEngine
{

    /**
     * @return the file types, without the dot, that are opened as archives: the configuration's
     *         comma separated archiveExtensions
     */
    public Set<String> scan( ScanConfiguration config )
    {
        Set<String> extensions = new LinkedHashSet<String>();
        for ( String ext : config.getProperties().getProperty( "archiveExtensions", "" ).split( "," ) )
        {
            if ( !ext.trim().isEmpty() )
            {
                extensions.add( ext.trim().toLowerCase( Locale.ROOT ) );
            }
        }
        return extensions;
    }

    public void execute( FileScanTask task )
        throws IOException
    {
        task.run( scan( task.getConfiguration() ) );
    }

}
