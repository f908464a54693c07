/*
 * Stand-in for the maker's HTTP helpers and REST model, which are not served: a small working
 * replacement with only the members the client calls (see README, "stubs/").
 */
package com.telralix.insight.client.utils;

/**
 * A user name and password.
 */
public class SimpleAuthentication
{

    private String username;

    private String password;

    public String getUsername()
    {
        return username;
    }

    public void setUsername( String username )
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword( String password )
    {
        this.password = password;
    }

}
