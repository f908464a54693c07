/*
 * Runs the third-party command-line client. Arguments are parsed into ThirdPartyCliOptions, which
 * configures logging and may end the process on help or a parse error. The options, logger and
 * system properties are bound in a Guice module, and classpath beans are found through a Sisu
 * space module. The injector supplies a ThirdPartyCliCommand whose run does the work. Unlike the
 * GUI entry point, a failure is logged and then ends the process with status 1.
 */
package com.telralix.ahc.client;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.ParameterKeys;
import org.eclipse.sisu.wire.WireModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scanner.ThirdPartyCliCommand;

/**
 * Analyze an application.
 */
public class AhcThirdPartyCliClient
{

    public static void main( String[] args )
    {
        final ThirdPartyCliOptions options = new ThirdPartyCliOptions( args );
        ClientLogSetup.applyOptions( options );

        final Logger logger = LoggerFactory.getLogger( AhcThirdPartyCliClient.class );

        ClientLogSetup.exitOnError( logger, options );

        try
        {
            List<Module> modules = new ArrayList<Module>();

            modules.add( new AbstractModule()
            {

                @Override
                protected void configure()
                {
                    // One instance is bound under both types, so beans that inject ClientOptions,
                    // such as ScanService, see the same parsed values.
                    bind( ClientOptions.class ).toInstance( options );
                    bind( ThirdPartyCliOptions.class ).toInstance( options );
                    bind( Logger.class ).toInstance( logger );
                    bind( ParameterKeys.PROPERTIES ).toInstance( System.getProperties() );
                }

            } );

            URLClassSpace space = new URLClassSpace( AhcGuiClient.class.getClassLoader() );
            modules.add( new SpaceModule( space, BeanScanning.ON ) );

            Injector injector = Guice.createInjector( new WireModule( modules ) );

            ThirdPartyCliCommand cmd = injector.getInstance( ThirdPartyCliCommand.class );
            cmd.run();
        }
        catch ( Exception e )
        {
            logger.error( e.getMessage(), e );

            System.exit( 1 );
        }
    }

}
