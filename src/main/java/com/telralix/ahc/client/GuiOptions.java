/*
 * Options for the GUI client: the shared ClientOptions plus an optional -e email address, which
 * getEmail returns. The no-arg constructor lets printUsage build a blank instance.
 */
package com.telralix.ahc.client;

import com.beust.jcommander.Parameter;

import javax.inject.Named;

/**
 * Options for the GUI client.
 */
@Named
public class GuiOptions
    extends ClientOptions
{

    @Parameter( names = { "-e", "--email" },
                description = "Mail address to which to send report with results of analysis" )
    public String email;

    public GuiOptions()
    {
    }

    public GuiOptions( String... args )
    {
        super( args );
    }

    @Override
    public String getEmail()
    {
        return email;
    }

}
