/*
 * Stand-in for the maker's REST model, which is not served: a small working replacement with only
 * the members the client calls (see README, "stubs/").
 */
package com.telralix.clm.ahc.rest.model;

/**
 * The server's answer to a validation: each value is null when all is well.
 */
public class ValidationResult
{

    private final String emailInvalid;

    private final String clientUpdateUrl;

    public ValidationResult( String emailInvalid, String clientUpdateUrl )
    {
        this.emailInvalid = emailInvalid;
        this.clientUpdateUrl = clientUpdateUrl;
    }

    /**
     * The refused email address.
     */
    public String getEmailInvalid()
    {
        return emailInvalid;
    }

    /**
     * Where a newer scanner can be had.
     */
    public String getClientUpdateUrl()
    {
        return clientUpdateUrl;
    }

}
