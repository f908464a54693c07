/*
 * Stand-in for the maker's scanning library, which is not served: a small working replacement
 * with only the members the client calls (see README, "stubs/").
 */
package com.telralix.insight.scan.model.io;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a scan file: gzip-compressed XML with the configuration, one entry per scanned file and
 * the summary.
 */
public class ScanWriter
    implements Closeable
{

    private interface XmlWrite
    {
        void run()
            throws XMLStreamException;
    }

    private final OutputStream out;

    private final XMLStreamWriter xml;

    ScanWriter( File file )
        throws IOException
    {
        out = new GZIPOutputStream( new FileOutputStream( file ) );
        try
        {
            xml = XMLOutputFactory.newFactory().createXMLStreamWriter( out, "UTF-8" );
        }
        catch ( XMLStreamException e )
        {
            out.close();
            throw new IOException( e );
        }
    }

    public void openScan( Scan scan )
        throws IOException
    {
        write( () -> {
            xml.writeStartDocument( "UTF-8", "1.0" );
            xml.writeStartElement( "scan" );
        } );
    }

    public void writeApplication( String name )
        throws IOException
    {
        write( () -> {
            xml.writeEmptyElement( "application" );
            xml.writeAttribute( "name", name );
        } );
    }

    public void writeConfiguration( ScanConfiguration configuration )
        throws IOException
    {
        write( () -> {
            xml.writeStartElement( "configuration" );
            for ( Map.Entry<Object, Object> e : new TreeMap<Object, Object>( configuration.getProperties() ).entrySet() )
            {
                xml.writeEmptyElement( "property" );
                xml.writeAttribute( "name", e.getKey().toString() );
                xml.writeAttribute( "value", e.getValue().toString() );
            }
            xml.writeEndElement();
        } );
    }

    /**
     * @param path the entry's path inside the target, or null to leave its name out
     */
    public void writeEntry( String type, String path, String sha1 )
        throws IOException
    {
        write( () -> {
            xml.writeEmptyElement( "entry" );
            xml.writeAttribute( "type", type );
            if ( path != null )
            {
                xml.writeAttribute( "path", path );
            }
            xml.writeAttribute( "sha1", sha1 );
        } );
    }

    public void writeSummary( ScanSummary summary )
        throws IOException
    {
        write( () -> {
            xml.writeStartElement( "summary" );
            xml.writeAttribute( "startTime", timestamp( summary.getStartTime() ) );
            xml.writeAttribute( "endTime", timestamp( summary.getEndTime() ) );
            xml.writeAttribute( "directories", String.valueOf( summary.getDirectories() ) );
            xml.writeAttribute( "archives", String.valueOf( summary.getArchives() ) );
            xml.writeAttribute( "files", String.valueOf( summary.getFiles() ) );
            xml.writeAttribute( "inaccessibleFiles", String.valueOf( summary.getInaccessibleFiles() ) );
            xml.writeAttribute( "errors", String.valueOf( summary.getErrorCount() ) );
            for ( Map.Entry<String, String> e : summary.getClientInfo().entrySet() )
            {
                xml.writeEmptyElement( "clientInfo" );
                xml.writeAttribute( "name", e.getKey() );
                xml.writeAttribute( "value", e.getValue() );
            }
            xml.writeEndElement();
        } );
    }

    public void closeScan()
        throws IOException
    {
        write( () -> {
            xml.writeEndElement();
            xml.writeEndDocument();
        } );
    }

    @Override
    public void close()
        throws IOException
    {
        try
        {
            write( xml::close );
        }
        finally
        {
            out.close();
        }
    }

    private static String timestamp( Date date )
    {
        return date == null ? "" : date.toInstant().toString();
    }

    private void write( XmlWrite action )
        throws IOException
    {
        try
        {
            action.run();
        }
        catch ( XMLStreamException e )
        {
            throw new IOException( e );
        }
    }

}
