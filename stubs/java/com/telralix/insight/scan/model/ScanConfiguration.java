/*
 * Stand-in for the maker's scanning library, which is not served: a small working replacement
 * with only the members the client calls (see README, "stubs/").
 */
package com.telralix.insight.scan.model;

import java.util.Properties;

/**
 * The settings a scan runs with; they are written into the scan file.
 */
public class ScanConfiguration
{

    private final Properties properties;

    public ScanConfiguration( Properties properties )
    {
        this.properties = properties;
    }

    public Properties getProperties()
    {
        return properties;
    }

}
