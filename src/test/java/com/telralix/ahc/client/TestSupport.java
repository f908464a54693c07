/*
 * Helpers shared by the client tests. makeApp and zip build small archives in memory and on disk.
 * run starts a program's main class in a child JVM and collects its exit status and merged output.
 * Every method is static and nothing is kept between calls.
 */
package com.telralix.ahc.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Made-up targets and runs of the programs in a JVM of their own.
 */
public final class TestSupport
{

    /** A run's exit status and everything it printed. */
    public static class Run
    {
        /**
         * The child JVM's exit code, taken from Process.waitFor.
         */
        public int status;

        /**
         * Standard output and error together, decoded as UTF-8.
         */
        public String output;
    }

    private TestSupport()
    {
    }

    /**
     * dir/app.war: a page, a class of com.acme, and WEB-INF/lib/util.jar with a class of its own.
     */
    public static File makeApp( File dir )
        throws IOException
    {
        // Built first because its bytes become an entry of the war, making a nested archive.
        byte[] jar = zip( "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "org/util/Tool.class", "tool" );
        File war = new File( dir, "app.war" );
        Files.write( war.toPath(), zip( "index.html", "<html/>", "WEB-INF/classes/com/acme/Hello.class", "hello",
                                        "WEB-INF/lib/util.jar", jar ) );
        return war;
    }

    /**
     * A zip of name, content pairs: a content is a String or a byte[].
     */
    public static byte[] zip( Object... entries )
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try ( ZipOutputStream zip = new ZipOutputStream( bytes ) )
        {
            // Two elements per step: an odd count throws ArrayIndexOutOfBoundsException at the
            // last name, and content of any other type throws ClassCastException.
            for ( int i = 0; i < entries.length; i += 2 )
            {
                zip.putNextEntry( new ZipEntry( (String) entries[i] ) );
                zip.write( entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1]
                                : ( (String) entries[i + 1] ).getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        // Read only after the try block has closed the stream, which writes the zip's central
        // directory; bytes taken earlier would be an incomplete zip.
        return bytes.toByteArray();
    }

    /**
     * Runs a main class with this test's class path and its own settings node.
     */
    public static Run run( Class<?> main, String... args )
        throws IOException, InterruptedException
    {
        // The same java executable and class path as this JVM. The settings node is named after
        // the main class, so each program's saved preferences stay apart from other tests'.
        List<String> command = new ArrayList<String>( Arrays.asList(
            new File( System.getProperty( "java.home" ), "bin/java" ).getPath(), "-cp",
            System.getProperty( "java.class.path" ), "-Dahc.settings.nodepath=/ahc-test/" + main.getSimpleName(),
            main.getName() ) );
        command.addAll( Arrays.asList( args ) );
        File log = File.createTempFile( "run", ".log" );
        // Output goes to a temporary file rather than a pipe, so the child can't block on a full
        // pipe while waitFor is waiting.
        Process process = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( log ).start();
        Run run = new Run();
        run.status = process.waitFor();
        run.output = new String( Files.readAllBytes( log.toPath() ), StandardCharsets.UTF_8 );
        log.delete();
        return run;
    }

}
