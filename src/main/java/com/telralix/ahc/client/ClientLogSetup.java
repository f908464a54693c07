/*
 * Turns parsed client options into process-wide logging settings and handles the early-exit cases.
 * applyOptions publishes the output directory and a log name as system properties and may change
 * Logback levels. exitOnError is called after it, once a logger exists.
 */
package com.telralix.ahc.client;

import ch.qos.logback.classic.Level;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up logging.
 */
public class ClientLogSetup
{

    public static final String OUT_DIR_PROPERTY = "com.telralix.clm.ahc.outDir";

    public static final String LOG_NAME_PROPERTY = "com.telralix.clm.ahc.logName";

    /**
     * Prints usage and exits: with status 0 when help was asked for, else with status 1 after
     * logging the error if there were problems parsing options.
     */
    static void exitOnError( final Logger logger, ClientOptions options )
    {
        // Help is checked first, so a help flag exits with status 0 even when parsing also failed.
        if ( options.help )
        {
            options.printUsage();

            System.exit( 0 );
        }
        if ( options.parseError != null )
        {
            options.printUsage();

            logger.error( options.parseError.getMessage() );

            System.exit( 1 );
        }
    }

    static void applyOptions( ClientOptions options )
    {
        System.setProperty( OUT_DIR_PROPERTY, options.outputDirectory.getAbsolutePath() );
        if ( StringUtils.isNotBlank( options.outputId ) )
        {
            System.setProperty( LOG_NAME_PROPERTY, options.outputId );
        }
        else
        {
            // Without an output id, the log name is a second-resolution local timestamp in
            // yyyyMMdd-HHmmss form.
            System.setProperty( LOG_NAME_PROPERTY,
                                new SimpleDateFormat( "yyyyMMdd-HHmmss" ).format( new Date() ) );
        }

        // Debug takes precedence, so with both flags set the level becomes DEBUG. With neither
        // flag, the configured levels are left alone.
        if ( options.debug )
        {
            setRootLevel( Level.DEBUG );
        }
        else if ( options.quiet )
        {
            setRootLevel( Level.ERROR );
        }
    }

    private static void setRootLevel( Level level )
    {
        setLevels( level, "ROOT", "com.telralix.ahc.client" );
    }

    private static void setLevels( Level level, String... namespaces )
    {
        for ( String namespace : namespaces )
        {
            // The cast requires Logback to be the SLF4J backend; otherwise it throws
            // ClassCastException.
            final ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger( namespace );
            logger.setLevel( level );
        }
    }

}
