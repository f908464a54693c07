/*
 * Options for the third-party command-line client: the shared ClientOptions plus company, full
 * name, email and integrator. JCommander requires all four, so leaving any out becomes a
 * parseError. getEmail returns the -e value.
 */
package com.telralix.ahc.client;

import com.beust.jcommander.Parameter;

import javax.inject.Named;

/**
 * Options for the CLI client.
 */
@Named
public class ThirdPartyCliOptions
    extends ClientOptions
{

    @Parameter( names = { "-c", "--company" },
                description = "Company requesting report",
                required = true )
    public String company;

    @Parameter( names = { "-f", "--fullName" },
                description = "Full name of user requesting report",
                required = true )
    public String fullName;

    @Parameter( names = { "-e", "--email" },
                description = "Mail address of user requesting report",
                required = true )
    public String email;

    @Parameter( names = { "-i", "--integrator" },
                description = "The integrator name",
                required = true )
    public String integrator;

    /**
     * Used by printUsage, which builds a blank instance without parsing, so the required options
     * are not checked there.
     */
    public ThirdPartyCliOptions()
    {
    }

    public ThirdPartyCliOptions( String... args )
    {
        super( args );
    }

    @Override
    public String getEmail()
    {
        return email;
    }

}
