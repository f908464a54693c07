/*
 * Stand-in for the maker's upload client, which is not served: a small working replacement with
 * only the members the client calls (see README, "stubs/").
 */
package scanner;

import com.telralix.clm.ahc.rest.model.ScanReceipt;
import com.telralix.clm.ahc.rest.model.ValidationResult;
import com.telralix.insight.client.utils.HttpClientUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Properties;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Talks to the server: POST rest/ahc/validate and POST rest/ahc/scan (the scan file as the body),
 * with the client's email, instance id, client type, integrator and scanner version as query
 * parameters. The server answers in java.util.Properties form. An HTTP error status is thrown as
 * HttpResponseException; a failed connection as a plain IOException.
 */
public class ScanUploadClient
{

    private final ScanRequest request;

    public ScanUploadClient( ScanRequest request )
    {
        this.request = request;
    }

    public ValidationResult validate()
        throws IOException
    {
        Properties answer = send( new HttpPost( endpoint( "rest/ahc/validate" ) ) );
        return new ValidationResult( answer.getProperty( "emailInvalid" ), answer.getProperty( "clientUpdateUrl" ) );
    }

    public ScanReceipt upload()
        throws IOException
    {
        HttpPost post = new HttpPost( endpoint( "rest/ahc/scan" ) );
        post.setEntity( new FileEntity( request.getScanFile(), ContentType.create( "application/gzip" ) ) );
        Properties answer = send( post );
        return new ScanReceipt( answer.getProperty( "scanId" ), answer.getProperty( "recipient" ),
                                answer.getProperty( "sender" ), answer.getProperty( "reportUrl" ) );
    }

    private URI endpoint( String path )
        throws IOException
    {
        try
        {
            return new URIBuilder( URI.create( request.getServerUrl() ).resolve( path ) )
                .addParameter( "email", Objects.toString( request.getEmail(), "" ) )
                .addParameter( "instanceId", request.getInstanceId() )
                .addParameter( "clientType", request.getClientType().name() )
                .addParameter( "integrator", Objects.toString( request.getIntegrator(), "" ) )
                .addParameter( "scannerVersion", scannerVersion() )
                .build();
        }
        catch ( URISyntaxException e )
        {
            throw new IOException( e );
        }
    }

    private Properties send( HttpPost post )
        throws IOException
    {
        try ( CloseableHttpClient http = HttpClientUtils.create( request ) )
        {
            Properties answer = new Properties();
            answer.load( new StringReader( http.execute( post, new BasicResponseHandler() ) ) );
            return answer;
        }
    }

    private static String scannerVersion()
        throws IOException
    {
        try ( InputStream in = ScanUploadClient.class.getResourceAsStream( "/com/telralix/insight/scan/scanner.properties" ) )
        {
            Properties props = new Properties();
            props.load( in );
            return props.getProperty( "version" );
        }
    }

}
