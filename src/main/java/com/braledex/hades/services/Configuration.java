/*
 * Keeps the alert delivery settings in ConfigMem in step with an XML file under the base path. run
 * loads the file once at start. On each later pass it compares the file's modification time with
 * the one stored at the last load and reparses the whole file when they differ. loadConfig stores
 * every Mail and SMS value together with that time in one storeConfig call, so the stored time
 * belongs to the values stored with it.
 */
package com.braledex.hades.services;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.hades.connectivity.jdbc.JDBCConnectionTableImpl;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.logger.EventLogger;
import com.braledex.hades.miscellaneous.ConfigMem;
import com.braledex.hades.miscellaneous.Constants;
import com.braledex.hades.services.threads.ThreadParentImpl;

/**
    Configuration service class
*/
public class Configuration extends ServerAbstract{

    /**
     * Full path of the XML file: the base path with Constants.PATH_MONITOR_CONFIG appended, with
     * no separator added.
     */
    private String cfg_path;
    /**
     * Modification time read from the file; it is passed into loadConfig so that ConfigMem records
     * the same value that was checked.
     */
    private long lastModDate;
    
    private ConfigMem configMem;

    /**
        Constructor.
        @param ti The thread parent which creates this object instance.
        @param name The name of this service.
        @param parent_name The name of the parent object.
        @param base_path base directory containing cfg/config.xml
        @param jdbc JDBC Object used to connect to database
        
        @throws Exception When an error occurs
    */
    
    public Configuration(ThreadParentImpl ti, String name, String parent_name, String base_path, JDBCConnectionTableImpl jdbc) throws Exception {
        super(ti, name, parent_name, jdbc);
        cfg_path = base_path + Constants.PATH_MONITOR_CONFIG;
        configMem = ConfigMem.getInstance();
    }

    public void run() {
        try {
            EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
            
            // A failure in this first load is only logged; the loop below still compares
            // timestamps on each pass.
            lastModDate = FileTools.getLastModified(cfg_path);
            loadConfig(lastModDate);
            
        } catch (Exception ex) {
            ErrorLogger.log(ex.getMessage(), ex, null);
        }

        
        while (!isEnd) {
            try {
                lastModDate = FileTools.getLastModified(cfg_path);
                // Any difference triggers a reload, an older timestamp as well as a newer one.
                if(configMem.getLastModDate()!=lastModDate) {
                    loadConfig(lastModDate);
                }
                
                //go to sleep for 1 minute
                try { Thread.sleep(Constants.TIMEOUT_CONFIG_SERVICE); } catch (InterruptedException e) {}
            }catch (Exception ex) {
                ErrorLogger.log(ex.getMessage(), ex, null);
            }
        }
        
        disconnectAll();
        shutdownParent();
    }
    
    private void loadConfig(long lastModDate) throws Exception {
        byte[] bconfig = FileTools.readFromTextFile(cfg_path);
        XMLParser xconfig = new XMLParser(bconfig);
        XMLElement rconfig = xconfig.getRootElement();
        // Reads Mail's Enabled attribute and its SMTP, Port, Subject, Sender, User and Pass
        // children, then SMS's Enabled attribute and its User, Pass and Url children; the argument
        // order must match storeConfig's parameters.
        configMem.storeConfig(rconfig.getChild("Mail").getAttribute("Enabled"), rconfig.getChild("Mail").getChild("SMTP").getValue(), rconfig.getChild("Mail").getChild("Port").getValue(), rconfig.getChild("Mail").getChild("Subject").getValue(), rconfig.getChild("Mail").getChild("Sender").getValue(), rconfig.getChild("Mail").getChild("User").getValue(), rconfig.getChild("Mail").getChild("Pass").getValue(), rconfig.getChild("SMS").getAttribute("Enabled"), rconfig.getChild("SMS").getChild("User").getValue(), rconfig.getChild("SMS").getChild("Pass").getValue(), rconfig.getChild("SMS").getChild("Url").getValue(), lastModDate);
    }

}
