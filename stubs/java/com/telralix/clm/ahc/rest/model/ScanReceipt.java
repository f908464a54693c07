/*
 * Stand-in for the maker's REST model, which is not served: a small working replacement with only
 * the members the client calls (see README, "stubs/").
 */
package com.telralix.clm.ahc.rest.model;

/**
 * The server's answer to an uploaded scan.
 */
public class ScanReceipt
{

    private final String scanId;

    private final String recipient;

    private final String sender;

    private final String reportUrl;

    public ScanReceipt( String scanId, String recipient, String sender, String reportUrl )
    {
        this.scanId = scanId;
        this.recipient = recipient;
        this.sender = sender;
        this.reportUrl = reportUrl;
    }

    public String getScanId()
    {
        return scanId;
    }

    public String getRecipient()
    {
        return recipient;
    }

    public String getSender()
    {
        return sender;
    }

    /**
     * Where the scan's report can be downloaded.
     */
    public String getReportUrl()
    {
        return reportUrl;
    }

}
