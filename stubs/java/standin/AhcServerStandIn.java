/*
 * Stand-in for the maker's server, which can't be had here: a small working replacement that does
 * the server's part for the client's jobs (see README, "stubs/"). It listens on 127.0.0.1 only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telralix.ahc.client.ui.PasswordEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validates clients (POST rest/ahc/validate), takes scans (POST rest/ahc/scan) and hands out each
 * scan's report (GET rest/ahc/report/ID/report.zip and summary.json) to the scan's email with the
 * scan's report password. Answers are in java.util.Properties form.
 * <p>
 * Usage: AhcServerStandIn PORT NEWEST_SCANNER_VERSION UPDATE_URL
 */
public class AhcServerStandIn
{

    /** Domain labels of letters, digits and dashes, so example..com is refused. */
    private static final Pattern emailPattern =
        Pattern.compile( "^[A-Za-z0-9._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}$" );

    private static final String sender = "ahc-reports@localhost";

    private static final String reportPath = "/rest/ahc/report/";

    /** An uploaded scan and the report made from it. */
    private static class StoredScan
    {
        String email;

        String security;

        byte[] report;

        byte[] summary;
    }

    private final String newestVersion;

    private final String updateUrl;

    private final Map<String, StoredScan> scans = new ConcurrentHashMap<String, StoredScan>();

    private final HttpServer server;

    public AhcServerStandIn( int port, String newestVersion, String updateUrl )
        throws IOException
    {
        this.newestVersion = newestVersion;
        this.updateUrl = updateUrl;
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/rest/ahc/validate", this::validate );
        server.createContext( "/rest/ahc/scan", this::upload );
        server.createContext( reportPath, this::report );
    }

    public static void main( String[] args )
        throws IOException
    {
        AhcServerStandIn standIn = new AhcServerStandIn( Integer.parseInt( args[0] ), args[1], args[2] );
        standIn.start();
        System.out.println( "Server stand-in listening on " + standIn.getUrl() );
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop( 0 );
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void validate( HttpExchange exchange )
        throws IOException
    {
        Map<String, String> query = query( exchange );
        Properties answer = new Properties();
        // A status check before the email is typed carries none.
        String email = query.getOrDefault( "email", "" );
        if ( !email.isEmpty() && !emailPattern.matcher( email ).matches() )
        {
            answer.setProperty( "emailInvalid", email );
        }
        if ( compareVersions( query.getOrDefault( "scannerVersion", "" ), newestVersion ) < 0 )
        {
            answer.setProperty( "clientUpdateUrl", updateUrl );
        }
        send( exchange, 200, answer );
    }

    private void upload( HttpExchange exchange )
        throws IOException
    {
        Map<String, String> query = query( exchange );
        String scanId = UUID.randomUUID().toString().replace( "-", "" );
        StoredScan scan = new StoredScan();
        scan.email = query.get( "email" );
        try ( InputStream in = new GZIPInputStream( exchange.getRequestBody() ) )
        {
            makeReport( scanId, scan, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in ) );
        }
        catch ( Exception e )
        {
            send( exchange, 400, "Unreadable scan: " + e );
            return;
        }
        scans.put( scanId, scan );

        Properties receipt = new Properties();
        receipt.setProperty( "scanId", scanId );
        receipt.setProperty( "recipient", scan.email );
        receipt.setProperty( "sender", sender );
        receipt.setProperty( "reportUrl", getUrl() + reportPath.substring( 1 ) + scanId + "/" );
        send( exchange, 200, receipt );
    }

    /**
     * The report of a scan: a zip listing its entries, and a JSON summary with its label, counts
     * and requester.
     */
    private void makeReport( String scanId, StoredScan scan, Document doc )
        throws IOException
    {
        Properties config = new Properties();
        NodeList properties = doc.getElementsByTagName( "property" );
        for ( int i = 0; i < properties.getLength(); i++ )
        {
            Element property = (Element) properties.item( i );
            config.setProperty( property.getAttribute( "name" ), property.getAttribute( "value" ) );
        }
        scan.security = config.getProperty( "security", "" );

        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        NodeList entries = doc.getElementsByTagName( "entry" );
        try ( ZipOutputStream zip = new ZipOutputStream( zipBytes ) )
        {
            zip.putNextEntry( new ZipEntry( "entries.txt" ) );
            StringBuilder listing = new StringBuilder();
            for ( int i = 0; i < entries.getLength(); i++ )
            {
                Element entry = (Element) entries.item( i );
                String path = entry.hasAttribute( "path" ) ? entry.getAttribute( "path" ) : "(proprietary)";
                listing.append( entry.getAttribute( "sha1" ) ).append( ' ' ).append( entry.getAttribute( "type" ) )
                    .append( ' ' ).append( path ).append( '\n' );
            }
            zip.write( listing.toString().getBytes( StandardCharsets.UTF_8 ) );
        }
        scan.report = zipBytes.toByteArray();

        Element summary = (Element) doc.getElementsByTagName( "summary" ).item( 0 );
        StringWriter json = new StringWriter();
        json.append( "{\"scanId\":" ).append( quote( scanId ) );
        json.append( ",\"label\":" ).append( quote( config.getProperty( "scanLabel", "" ) ) );
        json.append( ",\"requester\":" ).append( quote( scan.email ) );
        json.append( ",\"company\":" ).append( quote( config.getProperty( "company", "" ) ) );
        json.append( ",\"fullName\":" ).append( quote( config.getProperty( "fullName", "" ) ) );
        json.append( ",\"entries\":" ).append( String.valueOf( entries.getLength() ) );
        for ( String count : new String[] { "directories", "archives", "files", "inaccessibleFiles", "errors" } )
        {
            json.append( ",\"" ).append( count ).append( "\":" ).append( summary.getAttribute( count ) );
        }
        json.append( "}" );
        scan.summary = json.toString().getBytes( StandardCharsets.UTF_8 );
    }

    private void report( HttpExchange exchange )
        throws IOException
    {
        // ID/report.zip or ID/summary.json
        String[] parts = exchange.getRequestURI().getPath().substring( reportPath.length() ).split( "/" );
        StoredScan scan = scans.get( parts[0] );
        if ( scan == null || parts.length != 2 )
        {
            send( exchange, 404, "No such report" );
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst( "Authorization" );
        String credentials = auth == null || !auth.startsWith( "Basic " ) ? ":"
                        : new String( Base64.getDecoder().decode( auth.substring( 6 ) ), StandardCharsets.UTF_8 );
        int colon = credentials.indexOf( ':' );
        if ( colon < 0 || !credentials.substring( 0, colon ).equals( scan.email )
            || !PasswordEncoder.encode( credentials.substring( colon + 1 ) ).equals( scan.security ) )
        {
            exchange.getResponseHeaders().set( "WWW-Authenticate", "Basic realm=\"ahc\"" );
            send( exchange, 401, "The report is given to the scan's email with its report password" );
            return;
        }
        if ( "report.zip".equals( parts[1] ) )
        {
            send( exchange, 200, scan.report );
        }
        else if ( "summary.json".equals( parts[1] ) )
        {
            send( exchange, 200, scan.summary );
        }
        else
        {
            send( exchange, 404, "No such report" );
        }
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers.
     */
    static int compareVersions( String a, String b )
    {
        String[] x = a.split( "\\." );
        String[] y = b.split( "\\." );
        for ( int i = 0; i < Math.max( x.length, y.length ); i++ )
        {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches( "\\d+" ) && q.matches( "\\d+" ) ? Long.compare( Long.parseLong( p ), Long.parseLong( q ) )
                            : p.compareTo( q );
            if ( c != 0 )
            {
                return c;
            }
        }
        return 0;
    }

    private static Map<String, String> query( HttpExchange exchange )
    {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for ( String pair : raw == null ? new String[0] : raw.split( "&" ) )
        {
            int idx = pair.indexOf( '=' );
            query.put( URLDecoder.decode( idx < 0 ? pair : pair.substring( 0, idx ), StandardCharsets.UTF_8 ),
                       idx < 0 ? "" : URLDecoder.decode( pair.substring( idx + 1 ), StandardCharsets.UTF_8 ) );
        }
        return query;
    }

    private static String quote( String s )
    {
        StringBuilder out = new StringBuilder( "\"" );
        for ( char c : s.toCharArray() )
        {
            if ( c == '"' || c == '\\' )
            {
                out.append( '\\' ).append( c );
            }
            else if ( c < 0x20 )
            {
                out.append( String.format( "\\u%04x", (int) c ) );
            }
            else
            {
                out.append( c );
            }
        }
        return out.append( '"' ).toString();
    }

    private static void send( HttpExchange exchange, int status, Properties answer )
        throws IOException
    {
        StringWriter text = new StringWriter();
        answer.store( text, null );
        send( exchange, status, text.toString().getBytes( StandardCharsets.ISO_8859_1 ) );
    }

    private static void send( HttpExchange exchange, int status, String message )
        throws IOException
    {
        send( exchange, status, message.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static void send( HttpExchange exchange, int status, byte[] body )
        throws IOException
    {
        exchange.sendResponseHeaders( status, body.length );
        try ( OutputStream out = exchange.getResponseBody() )
        {
            out.write( body );
        }
    }

}
