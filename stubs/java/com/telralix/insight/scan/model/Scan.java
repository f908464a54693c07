/*
 * Stand-in for the maker's scanning library, which is not served: a small working replacement
 * with only the members the client calls (see README, "stubs/").
 */
package com.telralix.insight.scan.model;

/**
 * One scan: its configuration and its summary.
 */
public class Scan
{

    private ScanConfiguration configuration;

    private final ScanSummary summary = new ScanSummary();

    public ScanConfiguration getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration( ScanConfiguration configuration )
    {
        this.configuration = configuration;
    }

    public ScanSummary getSummary()
    {
        return summary;
    }

    /**
     * The application scanned, named by the configuration's scan label; null without one.
     */
    public String getApplication()
    {
        return configuration.getProperties().getProperty( "scanLabel" );
    }

}
