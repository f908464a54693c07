/*
 * Starts both programs as child JVMs through TestSupport.run and checks their exit status, usage
 * and error text. In this JVM it also checks that a request takes its default proxy from system
 * properties. A child JVM gets only the settings node property on its command line, so the proxy
 * set here reaches only the in-process test.
 */
package com.telralix.ahc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.insight.client.utils.HttpClientUtils;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start of both programs, up to the parse of their options.
 */
class ClientStartTest
{

    static
    {
        // A system proxy, set before the first options of this test's JVM read it.
        System.setProperty( "https.proxyHost", "proxy.example" );
        System.setProperty( "https.proxyPort", "3128" );
    }

    @TempDir
    File out;

    @Test
    void guiPrintsUsageOnHelpAndRefusesAnOutputIdThatIsNoFileName()
        throws Exception
    {
        // -o keeps each run's output files in the temporary directory.
        TestSupport.Run help = TestSupport.run( AhcGuiClient.class, "-h", "-o", out.getPath() );
        assertEquals( 0, help.status );
        assertTrue( help.output.contains( "Usage: app-check [options]" ), help.output );

        TestSupport.Run bad = TestSupport.run( AhcGuiClient.class, "-oi", "a/b", "-o", out.getPath() );
        // A refused option ends the run with status 1 and prints the usage after the error.
        assertEquals( 1, bad.status );
        assertTrue( bad.output.contains( "Usage: app-check [options]" ) );
        assertTrue( bad.output.contains( "ERROR Parameter -oi must be usable in a file name: 'a/b'" ), bad.output );
    }

    @Test
    void cliPrintsUsageOnHelpAndRefusesAMissingRequiredOption()
        throws Exception
    {
        TestSupport.Run help = TestSupport.run( AhcThirdPartyCliClient.class, "-h", "-o", out.getPath() );
        assertEquals( 0, help.status );
        // JCommander marks a required option with an asterisk in the usage.
        assertTrue( help.output.contains( "* -i, --integrator" ), help.output );

        TestSupport.Run missing = TestSupport.run( AhcThirdPartyCliClient.class, "-c", "Acme", "-f", "Ann Lee", "-e",
                                                   "ann@example.com", "-o", out.getPath() );
        assertEquals( 1, missing.status );
        assertTrue( missing.output.contains( "* -i, --integrator" ) );
        assertTrue( missing.output.contains( "ERROR The following option is required: [-i | --integrator]" ),
                    missing.output );
    }

    @Test
    void theSystemProxyIsTheDefaultProxyHostAndPort()
    {
        // No -p option is given, so host and port come from https.proxyHost and https.proxyPort,
        // the port read as the number 3128.
        HttpClientUtils.Configuration request = ScanServiceTest.service(
            new ThirdPartyCliOptions( "-c", "Acme", "-f", "Ann Lee", "-e", "ann@example.com", "-i", "B" ) )
            .createIntegratorConfiguration( "B" );
        assertEquals( "proxy.example", request.getProxyHost() );
        assertEquals( 3128, request.getProxyPort() );
    }

}
