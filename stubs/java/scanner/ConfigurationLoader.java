/*
 * Stand-in for the maker's scanning library, which is not served: a small working replacement
 * with only the members the client calls (see README, "stubs/").
 */
package scanner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Fills a scan configuration: values already present are never replaced.
 */
@Named
@Singleton
public class ConfigurationLoader
{

    /**
     * The scanner's own defaults. The client's recognised archive types come from its packaged
     * configuration.properties.
     */
    private static final Properties DEFAULTS = new Properties();

    static
    {
        // No proprietary packages: every class name is written.
        DEFAULTS.setProperty( "proprietaryPackages", "" );
    }

    public void applyDefaults( Properties configuration )
    {
        DEFAULTS.forEach( configuration::putIfAbsent );
    }

    /**
     * @param path a class path resource, such as a/b/configuration.properties
     * @throws IOException when the resource is missing or unreadable
     */
    public void loadResource( Properties configuration, String path )
        throws IOException
    {
        try ( InputStream in = getClass().getClassLoader().getResourceAsStream( path ) )
        {
            if ( in == null )
            {
                throw new FileNotFoundException( "No resource " + path );
            }
            Properties resource = new Properties();
            resource.load( in );
            resource.forEach( configuration::putIfAbsent );
        }
    }

}
