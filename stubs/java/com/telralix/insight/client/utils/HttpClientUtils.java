/*
 * Stand-in for the maker's HTTP helpers and REST model, which are not served: a small working
 * replacement with only the members the client calls (see README, "stubs/").
 */
package com.telralix.insight.client.utils;

import java.net.URI;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds HTTP clients for the server.
 */
public final class HttpClientUtils
{

    /**
     * Where the server is and how to reach it.
     */
    public static class Configuration
    {

        private String serverUrl;

        private SimpleAuthentication serverAuth;

        private String proxyHost;

        /** -1: the proxy's default port. */
        private int proxyPort = -1;

        private SimpleAuthentication proxyAuth;

        public String getServerUrl()
        {
            return serverUrl;
        }

        public void setServerUrl( String serverUrl )
        {
            this.serverUrl = serverUrl;
        }

        public SimpleAuthentication getServerAuth()
        {
            return serverAuth;
        }

        public void setServerAuth( SimpleAuthentication serverAuth )
        {
            this.serverAuth = serverAuth;
        }

        public String getProxyHost()
        {
            return proxyHost;
        }

        public void setProxyHost( String proxyHost )
        {
            this.proxyHost = proxyHost;
        }

        public int getProxyPort()
        {
            return proxyPort;
        }

        public void setProxyPort( int proxyPort )
        {
            this.proxyPort = proxyPort;
        }

        public SimpleAuthentication getProxyAuth()
        {
            return proxyAuth;
        }

        public void setProxyAuth( SimpleAuthentication proxyAuth )
        {
            this.proxyAuth = proxyAuth;
        }

    }

    private HttpClientUtils()
    {
    }

    /**
     * A client with the configuration's server credentials, and its proxy unless the proxy host is
     * blank.
     */
    public static CloseableHttpClient create( Configuration config )
    {
        HttpClientBuilder builder = HttpClients.custom();
        CredentialsProvider credentials = new BasicCredentialsProvider();
        if ( config.getServerAuth() != null )
        {
            URI server = URI.create( config.getServerUrl() );
            credentials.setCredentials( new AuthScope( server.getHost(), server.getPort() ),
                                        credentials( config.getServerAuth() ) );
        }
        if ( StringUtils.isNotBlank( config.getProxyHost() ) )
        {
            builder.setProxy( new HttpHost( config.getProxyHost(), config.getProxyPort() ) );
            if ( config.getProxyAuth() != null )
            {
                credentials.setCredentials( new AuthScope( config.getProxyHost(), config.getProxyPort() ),
                                            credentials( config.getProxyAuth() ) );
            }
        }
        return builder.setDefaultCredentialsProvider( credentials ).build();
    }

    private static UsernamePasswordCredentials credentials( SimpleAuthentication auth )
    {
        return new UsernamePasswordCredentials( Objects.toString( auth.getUsername(), "" ), auth.getPassword() );
    }

}
