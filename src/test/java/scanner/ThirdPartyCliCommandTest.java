/*
 * Runs AhcThirdPartyCliClient through TestSupport.run against an AhcServerStandIn and checks the
 * exit status, the files the client leaves in the OUT folder and their contents. Each test gets
 * its own server: it is started before and stopped after every test, and the client finds it only
 * through server.getUrl(). Every run passes the same server, company, name, identifier and output
 * options, plus the test's own options, and scans an application that TestSupport.makeApp writes
 * into the per-test temporary folder.
 */
package scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.ahc.client.AhcThirdPartyCliClient;
import com.telralix.ahc.client.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AhcServerStandIn;

/**
 * The command-line client against the server stand-in.
 */
class ThirdPartyCliCommandTest
{

    @TempDir
    File dir;

    private AhcServerStandIn server;

    @BeforeEach
    void startServer()
        throws Exception
    {
        server = new AhcServerStandIn( 0, "1.0.0", "http://127.0.0.1/get" );
        server.start();
    }

    @AfterEach
    void stopServer()
    {
        // Stopping after every test keeps each test from sharing a server, and its state, with the
        // next.
        server.stop();
    }

    private TestSupport.Run run( String email, String... more )
        throws Exception
    {
        // The arguments keep a fixed order: the shared options, then the test's extra options from
        // more, then the application path last as the one positional argument.
        List<String> args = new ArrayList<String>( Arrays.asList(
            "-s", server.getUrl(), "-c", "Acme", "-f", "Ann Lee", "-e", email, "-i", "Build1", "-o",
            new File( dir, "OUT" ).getPath() ) );
        args.addAll( Arrays.asList( more ) );
        args.add( TestSupport.makeApp( dir ).getPath() );
        return TestSupport.run( AhcThirdPartyCliClient.class, args.toArray( new String[0] ) );
    }

    private String read( String name )
        throws Exception
    {
        // Names are resolved inside OUT, so callers pass only the bare file name.
        return new String( Files.readAllBytes( new File( dir, "OUT/" + name ).toPath() ), StandardCharsets.UTF_8 );
    }

    @Test
    void scansUploadsAndDownloadsTheReportOfTheTarget()
        throws Exception
    {
        TestSupport.Run run = run( "ann@example.com", "-l", "MyApp", "-pp", "com.acme" );

        assertEquals( 0, run.status, run.output );
        String[] names = new File( dir, "OUT" ).list();
        // Sorting fixes the order of the four names: ahc-… sorts first, then report-<digits>.zip,
        // because a digit sorts before the s of report-summary-<digits>.json, then scan-….xml.gz
        // last.
        Arrays.sort( names );
        assertEquals( 4, names.length, Arrays.toString( names ) );
        assertTrue( names[1].matches( "report-\\d+\\.zip" ) && names[2].matches( "report-summary-\\d+\\.json" ),
                    Arrays.toString( names ) );
        // Strips the 5-character "scan-" prefix and the 7-character ".xml.gz" suffix, so a
        // 44-character name yields the 32 characters from index 5 to 37.
        String scanId = names[3].substring( "scan-".length(), names[3].length() - ".xml.gz".length() );
        assertTrue( scanId.matches( "[0-9a-f]{32}" ), names[3] );
        // The counts must agree: entries 6 is the 2 archives plus the 4 files, with no
        // directories.
        assertEquals( "{\"scanId\":\"" + scanId + "\",\"label\":\"MyApp\",\"requester\":\"ann@example.com\","
            + "\"company\":\"Acme\",\"fullName\":\"Ann Lee\",\"entries\":6,\"directories\":0,\"archives\":2,"
            + "\"files\":4,\"inaccessibleFiles\":0,\"errors\":0}", read( names[2] ) );
        try ( ZipFile report = new ZipFile( new File( dir, "OUT/" + names[1] ) ) )
        {
            String entries = new String( report.getInputStream( report.getEntry( "entries.txt" ) ).readAllBytes(),
                                         StandardCharsets.UTF_8 );
            // Nested archives are written with "!/" between levels, here a class inside a jar
            // inside the war.
            assertTrue( entries.contains( " file app.war!/WEB-INF/lib/util.jar!/org/util/Tool.class\n" ), entries );
            // One entry is listed by its hash followed by "file (proprietary)", with no path.
            assertTrue( entries.contains( "aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d file (proprietary)\n" ), entries );
        }
    }

    @Test
    void anOutputIdFixesTheNamesAndReplacesAnEarlierRun()
        throws Exception
    {
        assertEquals( 0, run( "ann@example.com", "-oi", "run1" ).status );
        String first = read( "report-summary-run1.json" );

        TestSupport.Run second = run( "ann@example.com", "-oi", "run1" );

        assertEquals( 0, second.status, second.output );
        List<String> names = Arrays.asList( new File( dir, "OUT" ).list() );
        // Still four files after the second run with the same output id, so that run replaced the
        // earlier files rather than adding new ones.
        assertEquals( 4, names.size(), names.toString() );
        assertTrue( names.containsAll( Arrays.asList( "scan-run1.xml.gz", "report-run1.zip", "report-summary-run1.json",
                                                      "ahc-run1.log" ) ), names.toString() );
        // The summary's content must change, showing the file was written again and not left from
        // the first run.
        assertNotEquals( first, read( "report-summary-run1.json" ) );
    }

    @Test
    void aRefusedEmailEndsTheRunWithStatus1()
        throws Exception
    {
        TestSupport.Run run = run( "ann@example..com" );

        // A refused address ends the run with status 1, and the output names the address exactly
        // as it was given.
        assertEquals( 1, run.status );
        assertTrue( run.output.contains( "The supplied email address is invalid: ann@example..com" ), run.output );
    }

}
