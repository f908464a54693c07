/*
 * Supplies the fixed server URL and a default proxy. The proxy is found once, in the static
 * initialiser, the first time the class is used, which the ClientOptions constructor does. It is
 * looked up through the default ProxySelector for the server URL and kept as host:port text.
 */
package com.telralix.ahc.client;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * Default destination server, URL and proxy
 */
class ServerDefaults
{

    private static final String defaultProxy;

    static
    {
        // Only when java.net.useSystemProxies is unset is it turned on and the filtering selector
        // installed; an explicit true or false is left as given.
        if ( System.getProperty( "java.net.useSystemProxies" ) == null )
        {
            System.setProperty( "java.net.useSystemProxies", "true" );
            FilteringProxySelector.install();
        }

        URI destination = URI.create( getServerUrl() );
        String proxy = findSystemProxy( destination );
        if ( proxy == null && "https".equalsIgnoreCase( destination.getScheme() ) )
        {
            proxy = findSystemProxy( URI.create( "http:" + destination.getSchemeSpecificPart() ) );
        }

        defaultProxy = proxy;
    }

    public static String getServerUrl()
    {
        return "https://clm.telralix.com/";
    }

    public static String getDefaultProxy()
    {
        return defaultProxy;
    }

    private static String findSystemProxy( final URI destination )
    {
        final ProxySelector selector = ProxySelector.getDefault();
        final List<Proxy> proxies = ( selector != null ) ? selector.select( destination ) : null;
        if ( proxies != null )
        {
            for ( Proxy proxy : proxies )
            {
                // The first HTTP-type proxy with a non-empty host wins. Its host:port text is
                // later split by ClientOptions.getProxyHost and getProxyPort.
                if ( Proxy.Type.HTTP.equals( proxy.type() ) && proxy.address() instanceof InetSocketAddress )
                {
                    final InetSocketAddress addr = (InetSocketAddress) proxy.address();
                    if ( addr.getHostName() != null && !addr.getHostName().isEmpty() )
                    {
                        return addr.getHostString() + ':' + addr.getPort();
                    }
                }
            }
        }
        return null;
    }

}
