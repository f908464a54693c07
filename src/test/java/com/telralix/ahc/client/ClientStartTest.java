package com.telralix.ahc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * G1, C1: the start of both programs, up to the parse of their options.
 */
class ClientStartTest
{

    @TempDir
    File out;

    @Test
    void guiPrintsUsageOnHelpAndRefusesAnOutputIdThatIsNoFileName()
        throws Exception
    {
        TestSupport.Run help = TestSupport.run( AhcGuiClient.class, "-h", "-o", out.getPath() );
        assertEquals( 0, help.status );
        assertTrue( help.output.contains( "Usage: app-check [options]" ), help.output );

        TestSupport.Run bad = TestSupport.run( AhcGuiClient.class, "-oi", "a/b", "-o", out.getPath() );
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
        assertTrue( help.output.contains( "* -i, --integrator" ), help.output );

        TestSupport.Run missing = TestSupport.run( AhcThirdPartyCliClient.class, "-c", "Acme", "-f", "Ann Lee", "-e",
                                                   "ann@example.com", "-o", out.getPath() );
        assertEquals( 1, missing.status );
        assertTrue( missing.output.contains( "* -i, --integrator" ) );
        assertTrue( missing.output.contains( "ERROR The following option is required: [-i | --integrator]" ),
                    missing.output );
    }

}
