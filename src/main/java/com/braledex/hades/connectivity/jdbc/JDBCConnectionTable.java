/*
 * Opens JDBC connections from WebSQLConnectionObject settings. It loads each driver class from the
 * settings' jar list through its own class loader and caches the driver by driver name plus jar
 * string. Each settings object is also stored by its name, so a later getConnection(alias) can
 * reopen the same database. Both getConnection methods are synchronized on the table, which guards
 * the two shared maps. toJarArray turns a string of quoted paths into the jar list that the loader
 * receives.
 */
package com.braledex.hades.connectivity.jdbc;

import com.braledex.crossroads.phoenix.common.LibraryLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
* This class will handle JDBC SQL connectivity.
*/
public class JDBCConnectionTable implements JDBCConnectionTableImpl
{
    private HashMap<String, Driver> hdrivers; // Holds active SQL driver list, based on unique driver and JAR combination.
    private HashMap<String, WebSQLConnectionObject> halias; // Holds active SQL connection object list, based on unique alias.
    private boolean isDb2;

    public JDBCConnectionTable()
    {
        this.isDb2 = false;
        this.hdrivers = new HashMap<>();
        this.halias = new HashMap<>();
    }

    @Override
    public synchronized Connection getConnection(String alias)
        throws Exception
    {
        Connection conn = null;
        // Returns null for an alias until getConnection(wco) has been called once with settings of
        // that name.
        WebSQLConnectionObject wco = this.halias.get(alias);
        if (wco != null)
        {
            // Open connection
            conn = this.getConnection(wco);
        }

        return conn;
    }

    @Override
    public synchronized Connection getConnection(WebSQLConnectionObject wco)
        throws Exception
    {
        // Search driver from table, if miss, create new object
        String drv = wco.getDriver();
        // The jar string must be non-null, since toJarArray reads its length.
        String jar = wco.getJAR();
        String key = drv+":"+jar;
        Driver driver = this.hdrivers.get(key);
        if (driver == null)
        {
            String jarx = jar;
            StringBuilder sbjar = new StringBuilder(1024);
            String[] jars = toJarArray(jar);
            // For example, the jar string "/lib/a.jar" "/lib/b.jar" (each path in quotes) yields
            // two entries, and jarx becomes /lib/a.jar;/lib/b.jar. When no quoted .jar entry is
            // found, the raw jar string is passed on unchanged.
            if (jars != null)
            {
                if (jars.length > 0)
                {
                    for(String jar_: jars)
                    {
                        if (jar_.startsWith("\"")) jar_ = jar_.substring(1);
                        if (jar_.endsWith("\"")) jar_ = jar_.substring(0, jar_.length()-1);
                        sbjar.append(jar_+";");
                    }

                    // Prepare jar path
                    jarx = sbjar.toString();
                    jarx = jarx.substring(0, jarx.length()-1);
                }
            }

            // Preparing class loader
            ClassLoader cl = LibraryLoader.initiate(jarx, drv, null);

            // Loading JDBC driver through java reflection API
            driver = (Driver)cl.loadClass(drv).newInstance();

            // Save driver to cache database
            this.hdrivers.put(key, driver);
            cl = null;
        }

        // Save alias to cache database
        this.halias.put(wco.getName(), wco);

        // Preparing SQL connection parameters
        Properties props = new Properties();
        // User and password are sent only when non-blank, so a driver can use credentials embedded
        // in the URL.
        if (wco.getUser()!=null && wco.getUser().trim().length()>0)
            props.setProperty("user", wco.getUser());

        if (wco.getPassword()!=null && wco.getPassword().trim().length()>0)
            props.setProperty("password", wco.getPassword());

        String url = wco.getURL();
        // By the JDBC contract, connect returns null when the driver does not accept the URL, and
        // that case becomes the exception below.
        Connection conn = driver.connect(url, props);
        if (conn==null)
        {
            throw new Exception("SQL connection failed.");
        }
        else
        {
            // OK, close property collection
            props.clear();
            props = null;
            conn.setAutoCommit(true);
        }
        return conn;
    }

    /**
     * Each path is turned into a file: URL through File.toURI, so relative paths resolve against
     * the working directory.
     */
    public static final URL[] toURLArray(String[] jarFilePath)
    {
        URL[] urls = new URL[jarFilePath.length];
        for(int i = 0; i < jarFilePath.length; i++)
        {
            try{ urls[i] = new File(jarFilePath[i]).toURI().toURL(); }
            catch(MalformedURLException ex){ ex.printStackTrace(); i--; }
        }
        return urls;
    }

    /**
     * Collects only the text between double quotes, and keeps it only when it ends with the
     * case-sensitive ".jar". Text outside quotes is skipped. A quote must be closed, or charAt
     * runs past the end and throws StringIndexOutOfBoundsException.
     */
    public static final String[] toJarArray(String s)
    {
        ArrayList<String> as = new ArrayList<>();
        for(int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i)!='\\' && s.charAt(i)=='\"')
            {
                StringBuffer sb = new StringBuffer();
                i++;
                // A quote preceded by a backslash does not close the entry. A backslash is kept
                // only when the character before it is also a backslash, so \\ becomes \ and a
                // lone \ is dropped.
                while(s.charAt(i)!='\"' || s.charAt(i-1)=='\\')
                {
                    if (s.charAt(i)!='\\') sb.append(s.charAt(i));
                    else if (s.charAt(i)== '\\' && s.charAt(i-1)=='\\') sb.append(s.charAt(i));
                    i++;
                }

                if (sb.toString().endsWith(".jar")) as.add(sb.toString());
            }
        }

        String[] output = new String[as.size()];
        for(int i = 0; i < as.size(); i++)
            output[i] = as.get(i);
        return output;
    }

    /**
     * The flag is only stored and reported back through isDB2.
     */
    public final void setDB2(boolean isDb2)
    {
        this.isDb2 = isDb2;
    }

    @Override
    public final boolean isDB2()
    {
        return this.isDb2;
    }
}
