/*
 * Stand-in for the maker's upload client, which is not served: a small working replacement with
 * only the members the client calls (see README, "stubs/").
 */
package scanner;

import com.telralix.clm.ahc.rest.model.ClientType;
import com.telralix.insight.client.utils.HttpClientUtils;

import java.io.File;

/**
 * A request to the server on behalf of one client, with the scan file it uploads.
 */
public class ScanRequest
    extends HttpClientUtils.Configuration
{

    private final String email;

    private final String instanceId;

    private final ClientType clientType;

    private final String integrator;

    private File scanFile;

    public ScanRequest( String serverUrl, String email, String instanceId, ClientType clientType )
    {
        this( serverUrl, email, instanceId, clientType, null );
    }

    public ScanRequest( String serverUrl, String email, String instanceId, ClientType clientType,
                        String integrator )
    {
        setServerUrl( serverUrl );
        this.email = email;
        this.instanceId = instanceId;
        this.clientType = clientType;
        this.integrator = integrator;
    }

    public String getEmail()
    {
        return email;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public ClientType getClientType()
    {
        return clientType;
    }

    public String getIntegrator()
    {
        return integrator;
    }

    public File getScanFile()
    {
        return scanFile;
    }

    public void setScanFile( File scanFile )
    {
        this.scanFile = scanFile;
    }

}
