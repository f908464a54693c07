/*
 * Starts the GUI client. Command-line arguments become a GuiOptions, which first configures
 * logging and may end the process on help or a parse error. A Guice injector is then built,
 * wrapped in a WireModule, from two modules: one binds the parsed options, the logger and the
 * system properties, and a Sisu space module scans this class loader for beans. The AppLauncher
 * taken from that injector is started. Any exception is logged, and main then simply returns.
 */
package com.telralix.ahc.client;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.telralix.ahc.client.ui.AppLauncher;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.ParameterKeys;
import org.eclipse.sisu.wire.WireModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyze an application.
 */
public class AhcGuiClient
{

    public static void main( String[] args )
    {
        final GuiOptions options = new GuiOptions( args );
        // Runs before the logger below is created, so the output-directory and log-name system
        // properties are already set by then.
        ClientLogSetup.applyOptions( options );

        final Logger logger = LoggerFactory.getLogger( AhcGuiClient.class );
        ClientLogSetup.exitOnError( logger, options );

        try
        {
            List<Module> modules = new ArrayList<Module>();

            modules.add( new AbstractModule()
            {

                @Override
                protected void configure()
                {
                    bind( ClientOptions.class ).toInstance( options );
                    bind( GuiOptions.class ).toInstance( options );
                    bind( Logger.class ).toInstance( logger );
                    bind( ParameterKeys.PROPERTIES ).toInstance( System.getProperties() );
                }

            } );

            URLClassSpace space = new URLClassSpace( AhcGuiClient.class.getClassLoader() );
            modules.add( new SpaceModule( space, BeanScanning.ON ) );

            Injector injector = Guice.createInjector( new WireModule( modules ) );

            AppLauncher launcher = injector.getInstance( AppLauncher.class );
            launcher.start();
        }
        catch ( Exception e )
        {
            logger.error( e.getMessage(), e );
        }
    }

}
