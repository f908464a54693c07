/*
 * Stand-in for the maker's upload client, which is not served: a small working replacement with
 * only the members the client calls (see README, "stubs/").
 */
package scanner;

import com.telralix.insight.client.utils.HttpClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Downloads a scan's report from the configuration's server URL (the receipt's report URL):
 * report.zip and summary.json beside it. The server answers 202 while the report is not ready.
 */
public class ReportDownloader
{

    private final HttpClientUtils.Configuration configuration;

    public ReportDownloader( HttpClientUtils.Configuration configuration )
    {
        this.configuration = configuration;
    }

    /**
     * @param timeout seconds to wait for the report at most
     * @param interval seconds between two requests while the report is not ready
     */
    public void download( File report, File summary, int timeout, int interval )
        throws IOException
    {
        long deadline = System.currentTimeMillis() + timeout * 1000L;
        URI base = URI.create( configuration.getServerUrl() );
        try ( CloseableHttpClient http = HttpClientUtils.create( configuration ) )
        {
            while ( !fetch( http, base.resolve( "report.zip" ), report ) )
            {
                if ( System.currentTimeMillis() + interval * 1000L > deadline )
                {
                    throw new IOException( "The report was not ready within " + timeout + " seconds" );
                }
                try
                {
                    Thread.sleep( interval * 1000L );
                }
                catch ( InterruptedException e )
                {
                    throw new InterruptedIOException( "Interrupted while waiting for the report" );
                }
            }
            fetch( http, base.resolve( "summary.json" ), summary );
        }
    }

    /**
     * @return false when the server has no report yet
     */
    private boolean fetch( CloseableHttpClient http, URI uri, File file )
        throws IOException
    {
        try ( CloseableHttpResponse response = http.execute( new HttpGet( uri ) ) )
        {
            int status = response.getStatusLine().getStatusCode();
            if ( status >= 300 )
            {
                throw new HttpResponseException( status, response.getStatusLine().getReasonPhrase() );
            }
            if ( status == HttpStatus.SC_ACCEPTED )
            {
                return false;
            }
            try ( OutputStream out = new FileOutputStream( file ) )
            {
                response.getEntity().writeTo( out );
            }
            return true;
        }
    }

}
