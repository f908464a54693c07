/*
 * Holds the command-line options shared by the clients, which JCommander parses into the annotated
 * fields. Subclasses add their own options and supply getEmail. Field initialisers and the no-arg
 * constructor set the defaults, including the server URL and a system proxy from ServerDefaults,
 * and the varargs constructor then parses the arguments over them. A parse failure is kept in
 * parseError rather than thrown, for ClientLogSetup.exitOnError to report. The proxy getters split
 * the -p and -U strings each time they are called.
 */
package com.telralix.ahc.client;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Options for the client.
 */
public abstract class ClientOptions
{

    public String[] args = new String[0];

    /**
     * Null after a successful parse; otherwise holds the RuntimeException from JCommander.
     */
    public Exception parseError;

    @Parameter( names = { "-h", "--help" },
                description = "Show this help screen" )
    public boolean help;

    @Parameter( names = { "-s", "--server-url" },
                description = "URL to the AHC Server to which the scan result should be uploaded",
                hidden = true )
    public String serverUrl;

    /**
     * Not a command-line option. It is filled from the operating system proxy settings and used
     * only when -p is absent.
     */
    public String defaultProxy;

    @Parameter( names = { "-p", "--proxy" },
                description = "Proxy to use, format <host[:port]>. "
                    + "If unspecified, the operating system will be queried for the proxy settings" )
    public String proxy;

    @Parameter( names = { "-U", "--proxy-user" },
                description = "Credentials to use for proxy, format <username:password>" )
    public String proxyCredentials;

    @Parameter( names = { "-X", "--debug" },
                description = "Enable debug logs" )
    public boolean debug;

    @Parameter( names = { "-q", "--quiet" },
                description = "Restrict logs to errors" )
    public boolean quiet;

    @Parameter( names = "-D",
                description = "Configuration properties, e.g. -D key=value" )
    public List<String> properties = new ArrayList<String>();

    @Parameter( names = { "-o", "--output-directory" },
                description = "Path to output directory for scan results" )
    public File outputDirectory =
        new File( System.getProperty( "java.io.tmpdir", "" ), "sonatype-ahc" ).getAbsoluteFile();

    @Parameter( description = "<Archives or directories to scan>" )
    public List<File> targets = new ArrayList<File>();

    @Parameter( names = { "-l", "--report-label" },
                description = "The label used to refer to the scan target" )
    public String reportLabel;

    @Parameter( names = { "-oi", "--output-id" },
                description = "The id used in generated files instead of the random unique token. Note: Any existing files with the same names will be overwritten!",
                validateWith = OutputIdValidator.class )
    public String outputId;

    @Parameter( names = { "-pp", "--proprietary-packages" },
                description = "Comma separated list of proprietary packages to hide names of, e.g. com.telralix,org.sonatype" )
    public String proprietaryPackages;

    public ClientOptions()
    {
        this.serverUrl = ServerDefaults.getServerUrl();
        this.defaultProxy = ServerDefaults.getDefaultProxy();
    }

    public ClientOptions( String... args )
    {
        // this() sets the defaults first, so the parsed arguments overwrite them.
        this();

        parseArgs( args );
    }

    public abstract String getEmail();

    private void parseArgs( String... args )
    {
        try
        {
            this.args = args.clone();
            parseError = null;
            // Any RuntimeException from JCommander, such as one for a missing required option, is
            // caught below.
            new JCommander( this ).parse( args );
        }
        catch ( RuntimeException e )
        {
            parseError = e;
        }
    }

    public void printUsage()
    {
        JCommander commander;
        try
        {
            // A fresh instance from the no-arg constructor is described, so usage shows default
            // values rather than parsed ones. Each subclass therefore needs an accessible no-arg
            // constructor.
            commander = new JCommander( getClass().newInstance() );
        }
        catch ( Exception e )
        {
            throw new IllegalStateException( e );
        }
        commander.setProgramName( "app-check" );
        commander.usage();
    }

    public String getEffectiveProxy()
    {
        return ( proxy == null ) ? defaultProxy : proxy;
    }

    public String getProxyHost()
    {
        String host = null;
        String proxy = getEffectiveProxy();
        if ( proxy != null )
        {
            // Splits at the last colon: proxy.local:3128 gives the host proxy.local, and a value
            // with no colon is taken whole as the host.
            int idx = proxy.lastIndexOf( ':' );
            host = ( idx < 0 ) ? proxy : proxy.substring( 0, idx );
        }
        return host;
    }

    public String getProxyPort()
    {
        String port = null;
        String proxy = getEffectiveProxy();
        if ( proxy != null )
        {
            int idx = proxy.lastIndexOf( ':' );
            // For proxy.local:3128 the port is 3128. With no colon it is null, and a trailing
            // colon yields an empty string.
            port = ( idx < 0 ) ? null : proxy.substring( idx + 1 );
        }
        return port;
    }

    public String getProxyUsername()
    {
        String username = null;
        if ( proxyCredentials != null )
        {
            // Splits at the first colon, so the password may itself contain colons: user:pa:ss
            // gives the username user.
            int idx = proxyCredentials.indexOf( ':' );
            username = ( idx < 0 ) ? proxyCredentials : proxyCredentials.substring( 0, idx );
        }
        return username;
    }

    public String getProxyPassword()
    {
        String password = null;
        if ( proxyCredentials != null )
        {
            int idx = proxyCredentials.indexOf( ':' );
            // user:pa:ss gives the password pa:ss, and credentials without a colon give a null
            // password.
            password = ( idx < 0 ) ? null : proxyCredentials.substring( idx + 1 );
        }
        return password;
    }

}
