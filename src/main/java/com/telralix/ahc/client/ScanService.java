/*
 * Runs a scan and sends its result to the server. loadConfiguration turns -D entries plus the
 * loader's defaults into Properties. saveScan writes the scan header, the engine's per-file
 * results and a summary through a ScanWriter into an output file. validate and submit send
 * ScanRequests through ScanUploadClient, and downloadReport fetches the report and its summary
 * into the same output directory. Output names come from createOutputFile, which uses either
 * prefix + outputId + suffix or a temp-file name. Server URL, email and proxy settings come from
 * the injected ClientOptions, and the instance id comes from ScannerSettings.
 */
package com.telralix.ahc.client;

import com.telralix.ahc.client.ui.ScannerSettings;
import com.telralix.clm.ahc.rest.model.ClientType;
import com.telralix.clm.ahc.rest.model.ScanReceipt;
import com.telralix.clm.ahc.rest.model.ValidationResult;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.SimpleAuthentication;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.model.io.ScanWriterFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scanner.ConfigurationLoader;
import scanner.EventNotifier;
import scanner.FileScanTask;
import scanner.ScanEngine;
import scanner.ScanRequest;
import scanner.ReportDownloader;
import scanner.ScanResultWriter;
import scanner.ScanStartEvent;
import scanner.ScanUploadClient;

/**
 * The service for scanning.
 */
@Named
public class ScanService
{

    /**
     * Names are built as prefix + token + suffix. With outputId run1 the scan file is
     * scan-run1.xml.gz; otherwise createTempFile puts a generated unique token between prefix and
     * suffix.
     */
    public static final String scanPrefix = "scan-";

    public static final String scanSuffix = ".xml.gz";

    public static final String reportPrefix = "report-";

    public static final String reportSuffix = ".zip";

    public static final String reportSummaryPrefix = "report-summary-";

    public static final String reportSummarySuffix = ".json";

    private static final Logger logger = LoggerFactory.getLogger( ScanService.class );

    private final ConfigurationLoader configLoader;

    private final EventNotifier notifier;

    private final ScanEngine scanEngine;

    private final ScanWriterFactory writerFactory;

    private final ClientOptions options;

    private final ScannerSettings identity;

    @Inject
    public ScanService( ConfigurationLoader configLoader, EventNotifier notifier, ScanEngine scanEngine,
                        ScanWriterFactory writerFactory, ClientOptions options, ScannerSettings identity )
    {
        this.configLoader = configLoader;
        this.notifier = notifier;
        this.scanEngine = scanEngine;
        this.writerFactory = writerFactory;
        this.options = options;
        this.identity = identity;
    }

    /**
     * Load configuration.
     * 
     * @param properties extra config properties.
     * @param clazz configuration.properties is read from the same package as this class.
     * @return loaded configs.
     */
    public Properties loadConfiguration( List<String> properties, Class<?> clazz )
    {
        Properties providedConfig = new Properties();
        parseProperties( providedConfig, properties );
        // User entries are parsed first and then handed to mergeDefaultConfiguration, which adds
        // the loader's defaults and the packaged resource.
        return mergeDefaultConfiguration( providedConfig, clazz );
    }

    /**
     * Merge default config with provided config.
     * 
     * @param providedConfig The config provided by the user.
     * @param clazz The contextual reference for determining the default configuration.
     * @return the merged configuration.
     */
    private Properties mergeDefaultConfiguration( Properties providedConfig, Class<?> clazz )
    {
        final Properties mergedConfig = new Properties();
        // Works on a copy, so the caller's providedConfig bag is not changed.
        mergedConfig.putAll( providedConfig );

        configLoader.applyDefaults( mergedConfig );

        String name = clazz.getName();
        // Keeps the package part including its trailing dot, so for com.example.Tool the resource
        // is com/example/configuration.properties. A class in the default package gives just
        // configuration.properties, since lastIndexOf returns -1.
        String path = name.substring( 0, name.lastIndexOf( '.' ) + 1 );
        path = path.replace( '.', '/' ) + "configuration.properties";
        try
        {
            configLoader.loadResource( mergedConfig, path );
        }
        catch ( IOException e )
        {
            // A missing or unreadable resource is not fatal; the configuration gathered so far is
            // still returned.
            logger.warn( "Default configuration could not be read: {} ", e.getMessage() );
            logger.debug( "Error details", e );
        }
        return mergedConfig;
    }

    /**
     * Parse -DkeyA=valA -DkeyB=valB style config entries into a proper Properties object.
     * 
     * @param configuration the properties bag to add to.
     * @param properties list of provided -D style config entries
     */
    private void parseProperties( Properties configuration, List<String> properties )
    {
        for ( String part : properties )
        {
            // Splits at the first '=': a=b=c gives the key a and the value b=c. An entry without
            // '=', such as verbose, becomes verbose=true.
            int idx = part.indexOf( '=' );
            if ( idx < 0 )
            {
                configuration.setProperty( part, "true" );
            }
            else
            {
                configuration.setProperty( part.substring( 0, idx ), part.substring( idx + 1 ) );
            }
        }
    }

    /**
     * Passes the configuration to the scan engine.
     */
    public Set<String> scan( ScanConfiguration config )
    {
        return scanEngine.scan( config );
    }

    /**
     * Saves the currently loaded scan block to disk
     * 
     * @return The file that the scan result was written to.
     * @throws IOException if the scan result cannot be written
     */
    public File saveScan( Scan scan, Collection<? extends File> roots )
        throws IOException
    {
        // Fetched before any file work; the id is recorded in the summary's client info below.
        final String instanceId = identity.getOrCreateInstanceId();
        File scanResult = createScanFile();

        // A fixed outputId reuses the same file names on every run, so any scan, report and
        // summary left from an earlier run are deleted first. A file that cannot be deleted aborts
        // with an IOException before scanning starts. Temp-file names are unique, so nothing is
        // deleted in that case.
        if ( StringUtils.isNotBlank( options.outputId ) )
        {
            deleteExisting( scanResult );
            deleteExisting( createReportFile() );
            deleteExisting( createReportSummaryFile() );
        }

        // Wall-clock start, used for the elapsed time in logSummary.
        final long scanBegin = System.currentTimeMillis();

        ScanSummary scanSummary = scan.getSummary();
        scanSummary.setStartTime();
        scanSummary.putClientInfo( "insight.instanceId", instanceId );

        // try-with-resources closes the writer even when writing or scanning fails.
        try (ScanWriter w = writerFactory.newWriter( scanResult ))
        {
            // Writes in this order: the scan header, the optional application, the configuration,
            // the engine's per-file results, and then the summary and closeScan.
            w.openScan( scan );

            if ( scan.getApplication() != null )
            {
                w.writeApplication( scan.getApplication() );
            }

            w.writeConfiguration( scan.getConfiguration() );

            // Listeners receive the start event before the engine is handed the roots. Results
            // reach the open writer through ScanResultWriter.
            notifier.fire( new ScanStartEvent( scan ) );
            scanEngine.execute( new FileScanTask( new ScanResultWriter( scan, w ), roots ) );

            scanSummary.setEndTime();
            w.writeSummary( scanSummary );

            w.closeScan();
        }
        catch ( IOException e )
        {
            // The IOException is logged with the target file and rethrown, so no summary is logged
            // for a failed write.
            logger.error( "Could not save scan result to {}: {}", scanResult, e.getMessage() );
            logger.error( "Error details", e );
            throw e;
        }

        logSummary( scanSummary, ( System.currentTimeMillis() - scanBegin ) );

        return scanResult;
    }

    private void logSummary( ScanSummary summary, long scanTime )
    {
        // Rounds up to whole seconds: 1500 ms gives 2, 1 ms gives 1, and 0 ms gives 0.
        logger.info( "Scan completed in {} seconds", ( scanTime + 999 ) / 1000 );
        logger.info( "  Number of directories: {}", summary.getDirectories() );
        logger.info( "  Number of archives: {}", summary.getArchives() );
        logger.info( "  Number of files: {}", summary.getFiles() );
        // The inaccessible-file count is logged only when it is non-zero.
        if ( summary.getInaccessibleFiles() > 0 )
        {
            logger.info( "  Number of inaccessible files: {}", summary.getInaccessibleFiles() );
        }
        logger.info( "  Number of errors: {}", summary.getErrorCount() );
    }

    /**
     * Create upload configuration for the Integrator.
     */
    public ScanRequest createIntegratorConfiguration( String integrator )
    {
        // Uses the server URL, email and proxy from the parsed options. It tags the request as
        // INTEGRATOR with the given integrator name.
        ScanRequest configuration = new ScanRequest( options.serverUrl,
                                                         options.getEmail(),
                                                         identity.getOrCreateInstanceId(),
                                                         ClientType.INTEGRATOR,
                                                         integrator );
        applyProxySettings( configuration );

        return configuration;
    }

    /**
     * Create upload configuration for the AHC client.
     */
    public ScanRequest createAhcClientConfiguration( String email,
                                                         String proxyHost,
                                                         String proxyPort,
                                                         String proxyUsername,
                                                         String proxyPassword )
    {
        // Unlike the integrator variant, the proxy values come from the arguments rather than from
        // the parsed options; only the server URL is read from the options.
        ScanRequest configuration = new ScanRequest( options.serverUrl,
                                                         email,
                                                         identity.getOrCreateInstanceId(),
                                                         ClientType.AHC );
        applyProxy( configuration, proxyHost, proxyPort, proxyUsername,
            proxyPassword );
        return configuration;
    }

    /**
     * Prepare the configuration for an authenticated session.
     * 
     * @param password the password to use.
     * @return the configuration to be used for AHC operations
     */
    public HttpClientUtils.Configuration createAuthenticatedConfiguration( String serverUrl, String password )
    {
        final HttpClientUtils.Configuration configuration = new HttpClientUtils.Configuration();
        configuration.setServerUrl( serverUrl );

        SimpleAuthentication auth = new SimpleAuthentication();
        // The server login is the email from the options, and the proxy also comes from the
        // options.
        auth.setUsername( options.getEmail() );
        auth.setPassword( password );
        configuration.setServerAuth( auth );

        applyProxySettings( configuration );

        return configuration;
    }

    private void applyProxySettings( HttpClientUtils.Configuration config )
    {
        applyProxy( config, options.getProxyHost(), options.getProxyPort(), options.getProxyUsername(),
            options.getProxyPassword() );
    }

    private void applyProxy( HttpClientUtils.Configuration config, String proxyHost,
                             String proxyPort, String proxyUsername, String proxyPassword )
    {
        config.setProxyHost( proxyHost );
        // The host is set even when null, but a port is set only when non-empty. A non-numeric
        // port such as 80a makes Integer.parseInt throw NumberFormatException to the caller.
        if ( !StringUtils.isEmpty( proxyPort ) )
        {
            config.setProxyPort( Integer.parseInt( proxyPort ) );
        }

        // Proxy authentication is attached when a username is present, even an empty one, or when
        // the password is non-empty. So a password with a null username still creates it.
        if ( proxyUsername != null || !StringUtils.isEmpty( proxyPassword ) )
        {
            SimpleAuthentication auth = new SimpleAuthentication();
            auth.setUsername( proxyUsername );
            auth.setPassword( proxyPassword );
            config.setProxyAuth( auth );
        }
    }

    public void logClientInfo( ScanRequest clientSettings )
    {
        logger.info( "Using mail address '{}'", clientSettings.getEmail() );
        if ( clientSettings.getProxyHost() != null && !clientSettings.getProxyHost().isEmpty() )
        {
            // A missing or empty proxy username is shown as (anonymous).
            String username = ( clientSettings.getProxyAuth() != null ) ? clientSettings.getProxyAuth().getUsername()
                            : null;
            logger.info( "Accessing network via proxy '{}:{}' as user '{}'", clientSettings.getProxyHost(),
                         clientSettings.getProxyPort(), ( username == null || username.isEmpty() ) ? "(anonymous)"
                                         : username );
        }
    }

    public void logRunSettings( String reportLabel, String proprietaryPackages )
    {
        logger.info( "Using report label '{}'", reportLabel );
        // Null or empty packages are shown as (none).
        logger.info( "Excluding proprietary packages '{}'", ( proprietaryPackages == null || proprietaryPackages.isEmpty() ) ? "(none)"
                        : proprietaryPackages );
    }

    /**
     * Validates the upload request.
     * 
     * @param uploadRequest The configuration for this request.
     * @return An optional result against which validation has been done.
     * @throws IOException When the request cannot be validated
     */
    public ValidationResult validate( ScanRequest uploadRequest )
        throws IOException
    {
        try
        {
            // An invalid email ends the run with a RuntimeException, while an update URL only logs
            // a warning. A null result passes through unchanged.
            ValidationResult result = ( new ScanUploadClient( uploadRequest ) ).validate();
            if ( result != null )
            {
                if ( result.getEmailInvalid() != null )
                {
                    logger.error( "The supplied email address is invalid: {}", result.getEmailInvalid() );
                    throw new RuntimeException( "Cannot run scan without a valid email" );
                }
                if ( result.getClientUpdateUrl() != null )
                {
                    logger.warn( "This scanner is obsolete, an enhanced version is available from {}",
                                 result.getClientUpdateUrl() );
                }
            }
            return result;
        }
        catch ( IOException e )
        {
            if ( e instanceof HttpResponseException )
            {
                HttpResponseException hre = (HttpResponseException) e;
                // 503 (maintenance) and 407 (proxy authentication required) are rethrown. Any
                // other HTTP error status only logs a warning and returns null, so the caller can
                // go on without validation.
                if ( hre.getStatusCode() == 503 )
                {
                    logger.error( "Sonatype CLM Server is down for maintenance, please try again later." );
                    throw e;
                }
                if ( hre.getStatusCode() == 407 )
                {
                    logger.error( "Proxy server {} requires authentication: {}", uploadRequest.getProxyHost(),
                                  e.getMessage() );
                    throw e;
                }

                logger.warn( "Could not validate upload request with {}: {}", uploadRequest.getServerUrl(),
                             e.getMessage() );
                return null;
            }
            else
            {
                // Non-HTTP IO failures, such as an unreachable host, are logged with a stack trace
                // and rethrown.
                logger.error( "Could not contact {} to validate request: {}", uploadRequest.getServerUrl(),
                              e.getMessage() );
                logger.error( "Error details", e );
                throw e;
            }
        }
    }

    /**
     * Submit the result to the CLM server.
     * 
     * @param configuration the configuration with the details of the request
     * @return the receipt of the submission
     * @throws IOException submission was not successful
     */
    public ScanReceipt submit( ScanRequest configuration )
        throws IOException
    {
        ScanReceipt receipt;
        try
        {
            receipt = ( new ScanUploadClient( configuration ) ).upload();
        }
        catch ( IOException e )
        {
            // On upload failure the local scan file location is logged, so the result can still be
            // found, and then the same exception is rethrown.
            logScanResultLocation( configuration.getScanFile() );
            throw logUploadFailure( configuration, e );
        }

        try
        {
            // renameScanFile may rename the file to scan-<scanId>.xml.gz. The finally block then
            // logs the email recipients for client types that require email.
            renameScanFile( configuration.getScanFile(), receipt.getScanId() );
            return receipt;
        }
        finally
        {
            if ( configuration.getClientType().requiresEmail() )
            {
                logger.info( "Report information will be emailed to {} from {}", receipt.getRecipient(),
                             receipt.getSender() );
            }
        }
    }

    public void downloadReport( HttpClientUtils.Configuration configuration, int timeout )
        throws IOException
    {

        // Start time for the elapsed durations logged on success and on runtime failure.
        final long beginDownload = System.currentTimeMillis();

        logger.info( "Downloading report when available" );
        try
        {
            // With a fixed outputId these are the same names that saveScan cleared; otherwise each
            // is a new empty temp file.
            File report = createReportFile();
            File reportSummary = createReportSummaryFile();

            ( new ReportDownloader( configuration ) ).download( report, reportSummary, timeout, 30 );

            long downloadTime = ( System.currentTimeMillis() - beginDownload );
            logger.info( "Report downloaded in {} milliseconds", downloadTime );
            logger.info( "Report has been written to {}", report );
            logger.info( "Report summary has been written to {}", reportSummary );
        }
        catch ( IOException e )
        {
            logger.error( "Could not generate report file", e );
            throw e;
        }
        catch ( RuntimeException e )
        {
            // Runtime failures are logged with the time spent before being rethrown; IOExceptions
            // are logged without it.
            long downloadTime = ( System.currentTimeMillis() - beginDownload );
            logger.error( "Could not download report in " + downloadTime + " milliseconds", e );
            throw e;
        }
    }

    private IOException logUploadFailure( HttpClientUtils.Configuration configuration, IOException e )
    {
        // Returns the exception it was given, so callers can write throw logUploadFailure(...). A
        // 503 gets a short maintenance message without the stack trace.
        if ( e instanceof HttpResponseException && ( (HttpResponseException) e ).getStatusCode() == 503 )
        {
            logger.error( "Sonatype CLM Server is down for maintenance, please try again later." );
            return e;
        }

        logger.error( "Could not upload scan result to {}: {}", configuration.getServerUrl(), e.getMessage() );
        logger.error( "Error details", e );

        return e;
    }

    private File createScanFile()
        throws IOException
    {
        return createOutputFile( scanPrefix, scanSuffix );
    }

    private File createReportFile()
        throws IOException
    {
        return createOutputFile( reportPrefix, reportSuffix );
    }

    private File createReportSummaryFile()
        throws IOException
    {
        return createOutputFile( reportSummaryPrefix, reportSummarySuffix );
    }

    private File createOutputFile( String prefix, String suffix )
        throws IOException
    {
        // Creates the output directory, including parents, when it is missing; the result is not
        // checked.
        options.outputDirectory.mkdirs();

        if ( StringUtils.isNotBlank( options.outputId ) )
        {
            // A fixed name is only built, not created on disk: outputId run1 with prefix report-
            // and suffix .zip gives report-run1.zip.
            return new File( options.outputDirectory.getAbsoluteFile(), prefix + options.outputId + suffix );
        }
        else
        {
            // createTempFile creates a new empty file with a unique name, so separate runs never
            // share a file.
            return File.createTempFile( prefix, suffix, options.outputDirectory.getAbsoluteFile() );
        }
    }

    private void renameScanFile( File scanFile, String scanId )
    {
        // The scan id replaces the token within the same directory: scan id 42 gives
        // scan-42.xml.gz. If renameTo fails, the original name is logged instead.
        final File scanFileWithId = new File( scanFile.getParent(), scanPrefix + scanId + scanSuffix );

        // note: rename only when a custom output identifier is not used.
        if ( StringUtils.isNotBlank( options.outputId ) || !scanFile.renameTo( scanFileWithId ) )
        {
            logScanResultLocation( scanFile );
        }
        else
        {
            logScanResultLocation( scanFileWithId );
        }
    }

    private void deleteExisting( File f )
        throws IOException
    {
        // Missing files are ignored; only a failed delete of an existing file throws.
        if ( f.exists() )
        {
            if ( !f.delete() )
            {
                throw new IOException( "Failed to delete " + f.getAbsolutePath() );
            }
        }
    }

    private void logScanResultLocation( File scanFile )
    {
        logger.info( "Scan results have been written to {}", scanFile );
    }

}
