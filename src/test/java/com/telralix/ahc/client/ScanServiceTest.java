/*
 * Drives ScanService in process on built test data. One test writes a real scan of a war and a
 * damaged jar, then reads back the gzipped XML to check entries, hidden names and summary counts.
 * The other checks how configuration entries merge with defaults and which archive extensions scan
 * answers. service() is shared with ClientStartTest and ServerTest, so they build their services
 * the same way.
 */
package com.telralix.ahc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.ahc.client.ui.ScanAnalytics;
import com.telralix.ahc.client.ui.ScannerSettings;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriterFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import scanner.ConfigurationLoader;
import scanner.EventNotifier;
import scanner.ScanEngine;

/**
 * The scan step of both programs, through ScanService on the scanning library's stand-in.
 */
class ScanServiceTest
{

    @TempDir
    File dir;

    /**
     * Builds a ScanService with no event listeners and its own preferences node, so saved settings
     * stay apart from other tests'.
     */
    static ScanService service( ClientOptions options )
    {
        return new ScanService( new ConfigurationLoader(), new EventNotifier( Collections.emptyList() ),
                                new ScanEngine(), new ScanWriterFactory(), options,
                                new ScannerSettings( new ScanAnalytics(), "/ahc-test/ScanServiceTest" ) );
    }

    @Test
    void savedScanHoldsEveryFileHidesProprietaryNamesAndCountsADamagedArchiveAsAnError()
        throws Exception
    {
        File target = new File( dir, "app" );
        target.mkdir();
        TestSupport.makeApp( target );
        // Text under a .jar name: the scanner can't open it as a zip, so it adds no entry and
        // counts as one error.
        Files.write( new File( target, "broken.jar" ).toPath(), "not a zip".getBytes( StandardCharsets.UTF_8 ) );
        GuiOptions options = new GuiOptions( "-o", dir.getPath() );
        ScanService service = service( options );
        Properties config = service.loadConfiguration( options.properties, ClientOptions.class );
        // Two packages; only the first of them occurs in the app that makeApp writes.
        config.put( "proprietaryPackages", "com.acme, org.none" );
        Scan scan = new Scan();
        scan.setConfiguration( new ScanConfiguration( config ) );

        // The only target is the directory holding app.war and broken.jar.
        File scanFile = service.saveScan( scan, Collections.singleton( target ) );

        assertTrue( scanFile.getName().matches( "scan-.+\\.xml\\.gz" ) );
        Document doc;
        try ( InputStream in = new GZIPInputStream( Files.newInputStream( scanFile.toPath() ) ) )
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in );
        }
        // Each entry becomes the line 'type path sha1', in document order.
        StringBuilder entries = new StringBuilder();
        NodeList list = doc.getElementsByTagName( "entry" );
        for ( int i = 0; i < list.getLength(); i++ )
        {
            Element e = (Element) list.item( i );
            entries.append( e.getAttribute( "type" ) ).append( ' ' ).append( e.getAttribute( "path" ) ).append( ' ' )
                .append( e.getAttribute( "sha1" ) ).append( '\n' );
        }
        // Archive lines are stripped before comparing, so only file entries are checked, in zip
        // order. First comes index.html. Then comes a line with an empty path for the class in
        // WEB-INF/classes, whose package is listed as proprietary. Last come the two files inside
        // util.jar, with '!/' marking each archive level.
        assertEquals( "file app/app.war!/index.html 88a383fa691f59a0769abf154b8015a6274c0055\n"
            + "file  aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d\n"
            + "file app/app.war!/WEB-INF/lib/util.jar!/META-INF/MANIFEST.MF 77fe99ebcba5051ca2bab7981cbaf5c7f14f61ac\n"
            + "file app/app.war!/WEB-INF/lib/util.jar!/org/util/Tool.class 1937c4c28f7261868974e9266a649152939f64b0\n",
                      entries.toString().replaceAll( "(?m)^archive .*\n", "" ) );
        // The nested jar is itself listed as an archive entry, under its path inside the war.
        assertTrue( entries.toString().contains( "archive app/app.war!/WEB-INF/lib/util.jar " ) );
        // The second property element holds the packages exactly as configured, spaces included.
        assertEquals( "com.acme, org.none",
                      ( (Element) doc.getElementsByTagName( "property" ).item( 1 ) ).getAttribute( "value" ) );
        Element summary = (Element) doc.getElementsByTagName( "summary" ).item( 0 );
        // Worked counts: one directory (app), two archives (app.war and util.jar, not broken.jar),
        // four file entries, none inaccessible, and one error for broken.jar.
        assertEquals( Arrays.asList( "1", "2", "4", "0", "1" ),
                      Arrays.asList( summary.getAttribute( "directories" ), summary.getAttribute( "archives" ),
                                     summary.getAttribute( "files" ), summary.getAttribute( "inaccessibleFiles" ),
                                     summary.getAttribute( "errors" ) ) );
        assertFalse( summary.getAttribute( "endTime" ).isEmpty() );
        assertEquals( "insight.instanceId",
                      ( (Element) summary.getElementsByTagName( "clientInfo" ).item( 0 ) ).getAttribute( "name" ) );
    }

    @Test
    void configurationEntriesWinOverTheDefaultsAndTheirArchiveTypesAreTheScannersTypes()
    {
        ScanService plain = service( new GuiOptions() );
        Properties defaults = plain.loadConfiguration( Collections.emptyList(), ClientOptions.class );
        // Without entries, the defaults give an empty package list and the scanner's eight archive
        // types, in this order.
        assertEquals( "", defaults.getProperty( "proprietaryPackages" ) );
        assertEquals( new LinkedHashSet<String>( Arrays.asList( "jar", "war", "ear", "zip", "sar", "rar", "hpi", "aar" ) ),
                      plain.scan( new ScanConfiguration( defaults ) ) );

        // -D entries override the defaults. 'WAR' is stored as typed, and scan turns it into the
        // single type 'war'.
        GuiOptions options = new GuiOptions( "-D", "archiveExtensions=WAR", "-D", "proprietaryPackages=org.x" );
        Properties given = service( options ).loadConfiguration( options.properties, ClientOptions.class );
        assertEquals( "org.x", given.getProperty( "proprietaryPackages" ) );
        // The plain service scans the configuration it is given; the result follows that
        // configuration, not the service's own options.
        assertEquals( new LinkedHashSet<String>( Arrays.asList( "war" ) ),
                      plain.scan( new ScanConfiguration( given ) ) );

        // No configuration.properties beside String: the entries and defaults still come back.
        Properties noResource = service( options ).loadConfiguration( options.properties, String.class );
        assertEquals( "WAR", noResource.getProperty( "archiveExtensions" ) );
        assertEquals( "org.x", noResource.getProperty( "proprietaryPackages" ) );
    }

}
