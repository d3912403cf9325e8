/*
 * Holds one named JDBC connection's settings: the name that JDBCConnectionTable uses as its alias
 * key, the URL, the driver class name, the quoted jar list, and the user and password. All fields
 * are final and set once in the constructor. The getters return them as given, including null or
 * blank values.
 */
package com.braledex.hades.connectivity.jdbc;

public class WebSQLConnectionObject
{
    private final String nam;
    private final String url;
    private final String drv;
    private final String jar;
    private final String usr;
    private final String pwd;

    public WebSQLConnectionObject(String nam, String url, String drv, String jar, String usr, String pwd)
    {
        this.nam = nam;
        this.url = url;
        this.drv = drv;
        this.jar = jar;
        this.usr = usr;
        this.pwd = pwd;
    }

    public final String getName()
    {
        return this.nam;
    }

    public final String getURL()
    {
        return this.url;
    }

    public final String getDriver()
    {
        return this.drv;
    }

    public final String getJAR()
    {
        return this.jar;
    }

    public final String getUser()
    {
        return this.usr;
    }

    public final String getPassword()
    {
        return this.pwd;
    }
}
