/*
 * Stand-in for the maker's REST model, which is not served: a small working replacement with only
 * the members the client calls (see README, "stubs/").
 */
package com.telralix.clm.ahc.rest.model;

/**
 * Who sends a scan.
 */
public enum ClientType
{
    /** The desktop client: the report is mailed. */
    AHC( true ),
    /** An integrator's command-line run: the report is downloaded. */
    INTEGRATOR( false );

    private final boolean requiresEmail;

    ClientType( boolean requiresEmail )
    {
        this.requiresEmail = requiresEmail;
    }

    public boolean requiresEmail()
    {
        return requiresEmail;
    }
}
