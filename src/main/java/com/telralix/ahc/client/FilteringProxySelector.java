package com.telralix.ahc.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A proxy selector that filters out unusable values returned from the delegate selector, such as port 0 or an empty
 * host. If no usable config is returned, the selector will simply return an "empty" proxy so that clients don't have
 * to deal with nulls.
 */
class FilteringProxySelector
    extends ProxySelector
{

    /**
     * Idempotent: the current default is wrapped only once, so repeated calls do not nest
     * wrappers.
     */
    public static void install()
    {
        final ProxySelector current = ProxySelector.getDefault();
        if ( !( current instanceof FilteringProxySelector ) )
        {
            // The current default may be null. select then always answers with NO_PROXY.
            ProxySelector.setDefault( new FilteringProxySelector( current ) );
        }
    }

    private final ProxySelector delegate;

    private FilteringProxySelector( ProxySelector delegate )
    {
        this.delegate = delegate;
    }

    @Override
    public List<Proxy> select( URI uri )
    {
        // With no delegate, the result is treated like an empty proxy list.
        return filterProxies( delegate != null ? delegate.select( uri ) : null );
    }

    private static List<Proxy> filterProxies( List<Proxy> proxies )
    {
        List<Proxy> valid = new ArrayList<Proxy>();
        if ( proxies != null )
        {
            for ( Proxy proxy : proxies )
            {
                if ( isUsable( proxy.address() ) )
                {
                    valid.add( proxy );
                }
            }
        }
        // The result is never empty. A direct connection stands in when nothing usable remains, as
        // ProxySelector callers expect.
        if ( valid.isEmpty() )
        {
            valid.add( Proxy.NO_PROXY );
        }
        return valid;
    }

    private static boolean isUsable( SocketAddress address )
    {
        // NO_PROXY has no address, so a DIRECT entry from the delegate is dropped here and added
        // back only if the list ends up empty.
        if ( address == null )
        {
            return false;
        }
        else if ( address instanceof InetSocketAddress )
        {
            final InetSocketAddress addr = (InetSocketAddress) address;
            if ( addr.getPort() <= 0 )
            {
                // unusable port
                return false;
            }
            if ( addr.getHostName() == null || addr.getHostName().isEmpty() )
            {
                return false;
            }
        }
        // Addresses that are not InetSocketAddress pass unchecked.
        return true;
    }

    @Override
    public void connectFailed( URI uri, SocketAddress address, IOException failure )
    {
        // Failure reports are forwarded only when a delegate exists. Otherwise they are ignored.
        if ( delegate != null )
        {
            delegate.connectFailed( uri, address, failure );
        }
    }

}
