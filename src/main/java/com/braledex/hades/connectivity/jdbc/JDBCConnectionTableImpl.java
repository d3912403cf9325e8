package com.braledex.hades.connectivity.jdbc;

import java.sql.Connection;

public interface JDBCConnectionTableImpl
{
    // Purposely made these 2 following methods to be synchronized
    public Connection getConnection(String alias) throws Exception;
    public Connection getConnection(WebSQLConnectionObject wco) throws Exception;

    /**
     * Only reports a flag; JDBCConnectionTable returns whatever setDB2 last stored, false by
     * default.
     */
    public boolean isDB2();
}
