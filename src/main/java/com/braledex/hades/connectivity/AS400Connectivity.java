/*
 * Keeps one lazily opened AS/400 connection, built with the IBM Toolbox for Java, and uses it to
 * read entries from one data queue and write bytes to another. Every read and write first calls
 * checkConnection. That call drops a connection left idle for two minutes or more, opens a new one
 * when none exists, and rebuilds both DataQueue objects on it. The lastActivity timestamp links
 * these steps. disconnectAll clears everything, so the next call reconnects from scratch.
 */
package com.braledex.hades.connectivity;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.SocketProperties;
import com.braledex.hades.miscellaneous.Constants;
import com.braledex.hades.miscellaneous.DataQueueMessage;

/**
* This class will handle the distributed data queue connectivity
* from AS/400 to SCC.
*/
public class AS400Connectivity
{
    /**
     * These settings are fixed at construction. A blank address, user or password changes which
     * AS400 constructor checkConnection uses. A blank path leaves that queue null.
     */
    private String dtaq_ip;
    private String dtaq_user;
    private String dtaq_password;
    private String dtaq_getpath;
    private String dtaq_putpath;

    private AS400 as400;
    /**
     * Milliseconds of the last connect, read or write, used for the idle test. It starts at 0, so
     * the first check always finds the connection idle.
     */
    private long lastActivity;

    private DataQueue dtaq_get;
    private DataQueue dtaq_put;

    public AS400Connectivity(String dtaq_ip, String dtaq_user, String dtaq_password, String dtaq_getpath, String dtaq_putpath)
        throws Exception
    {
        this.dtaq_ip = dtaq_ip;
        this.dtaq_user = dtaq_user;
        this.dtaq_password = dtaq_password;
        this.dtaq_getpath = dtaq_getpath;
        this.dtaq_putpath = dtaq_putpath;
    }

    /**
     * Returns null when no entry arrived within the read timeout or the wait was interrupted.
     * Otherwise it wraps the entry's sender information and data bytes.
     */
    public DataQueueMessage readDataQueue()
        throws Exception
    {
        DataQueueMessage dqm = null;

        // Read the data queue
        DataQueueEntry dqe = this.readDataQueueEntry();
        if (dqe != null)
        {
            dqm = new DataQueueMessage(dqe.getSenderInformation(), dqe.getData());
        }

        return dqm;
    }

    private final DataQueueEntry readDataQueueEntry()
        throws Exception
    {
        this.checkConnection();

        DataQueueEntry dqe = null;
        // DataQueue.read(int) waits up to the given number of seconds and returns null when
        // nothing arrives. An interrupt leaves dqe null and lastActivity unchanged.
        try { dqe = this.dtaq_get.read(Constants.TIMEOUT_DTAQ_READ); // Timeout if no return after 30 seconds
            this.lastActivity = System.currentTimeMillis();}
        catch(InterruptedException e){}

        return dqe;
    }

    /**
     * A non-blank put path is needed, because dtaq_put is only created when one is configured.
     */
    public final void writeDataQueue(byte[] bdata)
        throws Exception
    {
        this.checkConnection();

        // Write the data queue
        this.dtaq_put.write(bdata);
        this.lastActivity = System.currentTimeMillis();
    }

    public final void checkConnection()
        throws Exception
    {
        this.checkConnection(false);
    }

    public final void checkConnection(boolean isVerify)
        throws Exception
    {
        long now = System.currentTimeMillis();
        long elapsed = now-this.lastActivity;

        // For example, a call 125000 ms after the last activity closes all services and rebuilds
        // the connection, while a call after 119000 ms reuses it.
        if (this.as400 != null && elapsed >= 120000)
        {
            try { this.as400.disconnectAllServices(); }
            catch(Exception e){}

            this.as400 = null;
        }

        if (this.as400 == null)
        {
            // The remote system is used only when the address, user and password are all
            // non-blank. A verify call falls back to "localhost", and any other call uses the
            // no-argument constructor.
            if (this.dtaq_ip != null && this.dtaq_ip.trim().length() > 0 && this.dtaq_user != null && this.dtaq_user.trim().length() > 0 && this.dtaq_password != null && this.dtaq_password.trim().length() > 0)
                this.as400 = new AS400(this.dtaq_ip, this.dtaq_user, this.dtaq_password);
            else if (isVerify)
                this.as400 = new AS400("localhost", this.dtaq_user, this.dtaq_password);
            else
                this.as400 = new AS400();

            SocketProperties so = new SocketProperties();
            so.setLoginTimeout(Constants.TIMEOUT_SOCKET_CONNECT);
            this.as400.setSocketProperties(so);
            this.as400.setMustUseSockets(false);
            this.as400.setMustUseNetSockets(false);
            // With the GUI disabled, the Toolbox raises errors instead of showing sign-on prompts.
            this.as400.setGuiAvailable(false);

            // The data queue service gets one retry after a pause of Constants.TIMEOUT_RETRY. A
            // second failure propagates to the caller.
            try { this.as400.connectService(AS400.DATAQUEUE); }
            catch(Exception ex)
            {
                try{ Thread.sleep(Constants.TIMEOUT_RETRY); }
                catch(InterruptedException e){}
                this.as400.connectService(AS400.DATAQUEUE);  // 1st retry done!
            }

            if (this.dtaq_getpath!=null && this.dtaq_getpath.trim().length()>0)
                this.dtaq_get = new DataQueue(this.as400, this.dtaq_getpath);
            if (this.dtaq_putpath!=null && this.dtaq_putpath.trim().length()>0)
                this.dtaq_put = new DataQueue(this.as400, this.dtaq_putpath);

            // Resets the idle clock so that a fresh connection is not dropped on the next call.
            this.lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * Failures while disconnecting are ignored. Nulling as400 makes the next checkConnection open
     * a new connection.
     */
    public final void disconnectAll()
    {
        this.dtaq_get = null;
        this.dtaq_put = null;

        if (this.as400!=null)
        {
            try { this.as400.disconnectAllServices(); }
            catch(Exception e){}

            this.as400 = null;
        }
    }
}
