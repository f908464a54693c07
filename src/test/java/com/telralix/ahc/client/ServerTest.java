/*
 * Runs ScanService over real HTTP on the loopback address. AhcServerStandIn instances serve
 * validation, upload and report download, and hand-built com.sun.net.httpserver servers return
 * chosen statuses or relay requests as a proxy. Each test stops its servers in finally, so ports
 * are freed even when an assertion fails. service() builds third-party CLI options for a given
 * server with fixed company, name and integrator values, plus any extra arguments.
 */
package com.telralix.ahc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telralix.ahc.client.ui.PasswordEncoder;
import com.telralix.clm.ahc.rest.model.ScanReceipt;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanner.ScanRequest;
import standin.AhcServerStandIn;

/**
 * ScanService against the server stand-in, a failing server and a proxy.
 */
class ServerTest
{

    @TempDir
    File dir;

    private ScanService service( String serverUrl, String email, String... more )
    {
        // A mutable copy, so extra options can be appended; -o sends any written scan to the
        // temporary directory.
        List<String> args = new ArrayList<String>( List.of( "-s", serverUrl, "-o", dir.getPath(), "-c", "Acme", "-f",
                                                            "Ann Lee", "-e", email, "-i", "Build1" ) );
        args.addAll( List.of( more ) );
        // Reuses ScanServiceTest.service, so only the options differ from that test's services.
        return ScanServiceTest.service( new ThirdPartyCliOptions( args.toArray( new String[0] ) ) );
    }

    private static HttpServer loopbackServer()
        throws IOException
    {
        // Port 0 picks a free port, backlog 0 leaves the queue length to the system, and only
        // loopback is bound.
        return HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
    }

    private static String url( HttpServer server )
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    void validateAcceptsRefusesTheEmailAndOffersANewerScanner()
        throws Exception
    {
        // Both servers give the same update URL; only the version they report differs, 1.0.0
        // against 1.0.10.
        AhcServerStandIn current = new AhcServerStandIn( 0, "1.0.0", "http://127.0.0.1/get" );
        AhcServerStandIn newer = new AhcServerStandIn( 0, "1.0.10", "http://127.0.0.1/get" );
        current.start();
        newer.start();
        try
        {
            ScanService ok = service( current.getUrl(), "ann@example.com" );
            // A null update URL means no newer scanner is offered.
            assertNull( ok.validate( ok.createIntegratorConfiguration( "Build1" ) ).getClientUpdateUrl() );

            // Two dots in a row in the domain: the server refuses the address, and validate throws
            // with the message below.
            ScanService bad = service( current.getUrl(), "ann@example..com" );
            RuntimeException refused =
                assertThrows( RuntimeException.class, () -> bad.validate( bad.createIntegratorConfiguration( "Build1" ) ) );
            assertEquals( "Cannot run scan without a valid email", refused.getMessage() );

            ScanService old = service( newer.getUrl(), "ann@example.com" );
            // The server reporting 1.0.10 counts as newer, so its update URL comes back.
            assertEquals( "http://127.0.0.1/get",
                          old.validate( old.createIntegratorConfiguration( "Build1" ) ).getClientUpdateUrl() );
        }
        finally
        {
            current.stop();
            newer.stop();
        }
    }

    @Test
    void validateFailsOn503AndWithoutAServerButGoesOnAfterAnotherStatus()
        throws Exception
    {
        HttpServer failing = loopbackServer();
        // An array, so the handler lambda reads a status that the test can change after the server
        // starts.
        int[] status = { 503 };
        failing.createContext( "/", exchange -> {
            // A length of -1 sends no body, and closing the exchange ends the response.
            exchange.sendResponseHeaders( status[0], -1 );
            exchange.close();
        } );
        failing.start();
        ScanService service = service( url( failing ), "ann@example.com" );
        try
        {
            // 503 is taken as the server being down: validate throws, carrying the status.
            HttpResponseException down = assertThrows( HttpResponseException.class,
                                                       () -> service.validate( service.createIntegratorConfiguration( "B" ) ) );
            assertEquals( 503, down.getStatusCode() );

            status[0] = 500;
            // Another failing status, here 500, makes validate return null instead of throwing, so
            // a run can go on.
            assertNull( service.validate( service.createIntegratorConfiguration( "B" ) ) );
        }
        finally
        {
            failing.stop( 0 );
        }

        // With the server stopped, the connection itself fails: a plain IOException, not an HTTP
        // status error.
        IOException none = assertThrows( IOException.class,
                                         () -> service.validate( service.createIntegratorConfiguration( "B" ) ) );
        assertFalse( none instanceof HttpResponseException );
    }

    @Test
    void aRequestGoesThroughTheGivenProxy()
        throws Exception
    {
        AhcServerStandIn server = new AhcServerStandIn( 0, "1.0.0", "http://127.0.0.1/get" );
        HttpServer proxy = loopbackServer();
        List<String> relayed = new ArrayList<String>();
        // A proxy receives the absolute target URL in the request line, so getRequestURI holds the
        // full server address.
        proxy.createContext( "/", exchange -> {
            relayed.add( exchange.getRequestURI().toString() );
            // NO_PROXY sends the relayed request straight to the server rather than through a
            // proxy again.
            HttpURLConnection c = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection( Proxy.NO_PROXY );
            // Only the method, the status and the response body are copied; request headers and
            // bodies are not.
            c.setRequestMethod( exchange.getRequestMethod() );
            byte[] body = c.getInputStream().readAllBytes();
            exchange.sendResponseHeaders( c.getResponseCode(), body.length );
            try ( OutputStream out = exchange.getResponseBody() )
            {
                out.write( body );
            }
        } );
        server.start();
        proxy.start();
        try
        {
            // -p takes host and port as one value, separated by a colon.
            ScanService service = service( server.getUrl(), "ann@example.com", "-p",
                                           "127.0.0.1:" + proxy.getAddress().getPort() );
            assertNull( service.validate( service.createIntegratorConfiguration( "Build1" ) ).getEmailInvalid() );
            // Exactly one request passed the proxy, and its URL carries the email with '@'
            // percent-encoded as %40.
            assertEquals( 1, relayed.size() );
            assertTrue( relayed.get( 0 ).startsWith( server.getUrl() + "rest/ahc/validate?email=ann%40example.com" ),
                        relayed.get( 0 ) );
        }
        finally
        {
            proxy.stop( 0 );
            server.stop();
        }
    }

    @Test
    void theReportIsRefusedWithAWrongPassword()
        throws Exception
    {
        AhcServerStandIn server = new AhcServerStandIn( 0, "1.0.0", "http://127.0.0.1/get" );
        server.start();
        try
        {
            ScanService service = service( server.getUrl(), "ann@example.com" );
            Properties config = service.loadConfiguration( Collections.emptyList(), ClientOptions.class );
            // The scan carries the digest of 'right', while the download below authenticates with
            // 'wrong'.
            config.put( "security", PasswordEncoder.encode( "right" ) );
            Scan scan = new Scan();
            scan.setConfiguration( new ScanConfiguration( config ) );
            ScanRequest request = service.createIntegratorConfiguration( "Build1" );
            // makeApp returns app.war itself, so the war file is the scan target.
            request.setScanFile( service.saveScan( scan, Collections.singleton( TestSupport.makeApp( dir ) ) ) );
            ScanReceipt receipt = service.submit( request );

            HttpResponseException refused = assertThrows( HttpResponseException.class, () -> service.downloadReport(
                service.createAuthenticatedConfiguration( receipt.getReportUrl(), "wrong" ), 5 ) );
            assertEquals( 401, refused.getStatusCode() );
        }
        finally
        {
            server.stop();
        }
    }

}
