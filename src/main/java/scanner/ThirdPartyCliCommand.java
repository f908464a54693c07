/*
 * Runs one unattended scan in a fixed order. The server first checks the integrator request, then
 * scan properties are built from the configuration and the options. The targets are then scanned
 * into a file, which is submitted, and the report is fetched with a password made during the run.
 * One request object passes through every step: it is validated, then given the scan file, then
 * submitted, so the scan file must be set before submit. An exception from any step ends the run
 * before the later ones.
 */
package scanner;

import com.telralix.ahc.client.ClientOptions;
import com.telralix.ahc.client.ScanService;
import com.telralix.ahc.client.ThirdPartyCliOptions;
import com.telralix.ahc.client.ui.PasswordEncoder;
import com.telralix.clm.ahc.rest.model.ScanReceipt;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The integrator's run: validate, scan the targets, upload the scan and download its report into
 * the output directory.
 */
@Named
public class ThirdPartyCliCommand
{

    /**
     * How long to wait for the report, in seconds.
     */
    private static final int reportTimeout = 1800;

    private final ScanService client;

    private final ThirdPartyCliOptions options;

    @Inject
    public ThirdPartyCliCommand( ScanService client, ThirdPartyCliOptions options )
    {
        this.client = client;
        this.options = options;
    }

    public void run()
        throws IOException
    {
        ScanRequest request = client.createIntegratorConfiguration( options.integrator );
        client.logClientInfo( request );
        client.validate( request );

        client.logRunSettings( options.reportLabel, options.proprietaryPackages );

        Properties scanProperties = client.loadConfiguration( options.properties, ClientOptions.class );
        if ( options.reportLabel != null )
        {
            // Properties refuses null values, so the optional label and packages are put only when
            // given; otherwise the configuration's own value stays.
            scanProperties.put( "scanLabel", options.reportLabel );
        }
        if ( options.proprietaryPackages != null )
        {
            scanProperties.put( "proprietaryPackages", options.proprietaryPackages );
        }
        scanProperties.put( "company", options.company );
        scanProperties.put( "fullName", options.fullName );

        // Integrators type no report password: one is made for this run and used for the download.
        String password = new BigInteger( 128, new SecureRandom() ).toString( 16 );
        scanProperties.put( "security", PasswordEncoder.encode( password ) );

        Scan scan = new Scan();
        scan.setConfiguration( new ScanConfiguration( scanProperties ) );

        request.setScanFile( client.saveScan( scan, options.targets ) );
        ScanReceipt receipt = client.submit( request );

        // The report wait is 1800 seconds, that is 30 minutes.
        client.downloadReport( client.createAuthenticatedConfiguration( receipt.getReportUrl(), password ),
                               reportTimeout );
    }

}
