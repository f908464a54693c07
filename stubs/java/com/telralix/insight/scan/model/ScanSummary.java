/*
 * Stand-in for the maker's scanning library, which is not served: a small working replacement
 * with only the members the client calls (see README, "stubs/").
 */
package com.telralix.insight.scan.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Times, client information and counts of one scan.
 */
public class ScanSummary
{

    private Date startTime;

    private Date endTime;

    private final Map<String, String> clientInfo = new LinkedHashMap<String, String>();

    private int directories;

    private int archives;

    private int files;

    private int inaccessibleFiles;

    private int errorCount;

    public void setStartTime()
    {
        startTime = new Date();
    }

    public void setEndTime()
    {
        endTime = new Date();
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public Date getEndTime()
    {
        return endTime;
    }

    public void putClientInfo( String key, String value )
    {
        clientInfo.put( key, value );
    }

    public Map<String, String> getClientInfo()
    {
        return clientInfo;
    }

    public void addDirectory()
    {
        directories++;
    }

    public void addArchive()
    {
        archives++;
    }

    public void addFile()
    {
        files++;
    }

    public void addInaccessibleFile()
    {
        inaccessibleFiles++;
    }

    public void addError()
    {
        errorCount++;
    }

    public int getDirectories()
    {
        return directories;
    }

    public int getArchives()
    {
        return archives;
    }

    public int getFiles()
    {
        return files;
    }

    public int getInaccessibleFiles()
    {
        return inaccessibleFiles;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

}
