/*
 * Boots a monitoring server: main reads an instance name and base path from its arguments, and run
 * builds every service from the server XML under that path, starts them, then keeps the main
 * thread in a loop that logs heap usage until shutdownServer is called. initialize checks the
 * login to the AS400 host and, when the Database element is enabled, a JDBC connection before any
 * service exists, so a failure there stops startup. The services share one JDBCConnectionTable and
 * receive this object as their ThreadParentImpl, which exposes shutdownServer. When the loop ends,
 * each service is shut down, live threads are listed and the process exits.
 */
package com.braledex.hades;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.hades.connectivity.AS400Connectivity;
import com.braledex.hades.connectivity.jdbc.JDBCConnectionTable;
import com.braledex.hades.connectivity.jdbc.WebSQLConnectionObject;
import com.braledex.hades.console.Server;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.logger.EventLogger;
import com.braledex.hades.miscellaneous.BusinessDate;
import com.braledex.hades.miscellaneous.Constants;
import com.braledex.hades.miscellaneous.Reference;
import com.braledex.hades.queues.ErrorQueue;
import com.braledex.hades.queues.ErrorQueueImpl;
import com.braledex.hades.queues.StringQueue;
import com.braledex.hades.queues.StringQueueImpl;
import com.braledex.hades.services.AlertService;
import com.braledex.hades.services.Configuration;
import com.braledex.hades.services.ServerInteractiveStatus;
import com.braledex.hades.services.ServerOnlineShutdown;
import com.braledex.hades.services.Test3rdPartyConn;
import com.braledex.hades.services.TestDSPCAvailablity;
import com.braledex.hades.services.logger.ErrorLoggerSQLService;
import com.braledex.hades.services.logger.ErrorLoggerService;
import com.braledex.hades.services.logger.EventLoggerSQLService;
import com.braledex.hades.services.logger.EventLoggerService;
import com.braledex.hades.services.threads.ThreadParentImpl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.SimpleDateFormat;
import java.util.Set;

/**
 * Each service is handed this instance as its parent; shutdownServer is the only member here that
 * changes state.
 */
public class StartServices implements ThreadParentImpl{

	/**
	 * Always ends with a slash (see the constructor), so relative file names are appended
	 * directly.
	 */
	private String 				base_path;
	private String 				name_instance;

	/**
	 * Shared by the SQL loggers, Configuration, AlertService, both connectivity tests and the
	 * status service; initialize sets its DB2 flag after probing the database.
	 */
	private JDBCConnectionTable jdbc;
	private EventLoggerService	srv_logger_events;
	private ErrorLoggerService	srv_logger_errors;
	/**
	 * Both SQL logger fields stay null unless the Database element is enabled.
	 */
	private EventLoggerSQLService	srv_logger_events_sql;
	private ErrorLoggerSQLService	srv_logger_errors_sql;
	private ServerOnlineShutdown  srv_shutdown;
	/**
	 * Stays null when the web console Server could not be built.
	 */
	private ServerInteractiveStatus srv_status;
	private Configuration		srv_config;
	private	AlertService		srv_alert;
	private TestDSPCAvailablity   srv_testAva;
	private Test3rdPartyConn	srv_test3rd;
	/**
	 * Loop condition of run; set by shutdownServer, and rechecked after each wait on syncObject.
	 */
	private boolean				isEnd;
	/**
	 * Used only by run for the start and stop messages.
	 */
	private static SimpleDateFormat	DATE_FORMAT;
	/**
	 * Monitor run waits on between heap reports; shutdownServer notifies it to end the wait early.
	 */
	private volatile Object 	syncObject;

	/**
	 * Example: path "conf" and instance "server1" give base_path "conf/" and name_instance
	 * "SERVER1".
	 */
	public StartServices(String path, String instance) {
		super();
		this.isEnd 				= false;
		this.base_path 			= path.endsWith("/") ? path : path + "/";
		this.name_instance 		= instance.toUpperCase();
		this.syncObject 		= new Object();
	}

	/**
	 * Starts services in order with the loggers first, then blocks until shutdown; it never
	 * returns normally because it ends in System.exit(0). An exception from initialize propagates
	 * before any service is started.
	 */
	public void run() throws Exception {
		this.initialize();
		
		// Start Logger
		this.srv_logger_errors.start();
		this.srv_logger_events.start();
		// initialize creates both SQL loggers together, so testing one covers both.
		if(this.srv_logger_events_sql!=null){
			this.srv_logger_events_sql.start();
			this.srv_logger_errors_sql.start();
		}

		// Configuration
		this.srv_config.start();

		/*_
		 * Communications SRV and Test Availability SRV 
		 */
		this.srv_alert.start(); 

		this.srv_testAva.start();

		this.srv_test3rd.start();

		// Shutdown
		this.srv_shutdown.start();		 

		// WebConsole
		if(this.srv_status!=null){
			this.srv_status.start();
		}

		// Pattern yyyy-MM-dd-HH.mm.ss.SSS; format accepts the long millisecond value as a Number.
		System.out.println ("Server started at "+StartServices.DATE_FORMAT.format(System.currentTimeMillis())+".");

		Runtime rt 				= Runtime.getRuntime();
		long memAllocated 		= 0;
		long memFree 			= 0;
		long memUsed 			= 0;
		long memMax 			= 0;
		// Pause before the first report; an interrupt only shortens it.
		try{Thread.sleep(Constants.TIMEOUT_INITIAL_STARTUP);}catch(InterruptedException ae){}

		try{
			while(!this.isEnd){
				
				// Whole megabytes, truncated by integer division: 1,572,864 free bytes gives 1 MB.
				memAllocated 	= rt.totalMemory()/(1024*1024);
				memFree 		= rt.freeMemory()/(1024*1024);
				memUsed 		= (rt.totalMemory() - rt.freeMemory())/(1024*1024);
				memMax 			= rt.maxMemory()/(1024*1024);

				EventLogger.info("Monitoring State "+
						"[Allocated] "+memAllocated+"MB "+
						"[Free] "+		memFree+"MB "+
						"[Used] "+		memUsed+"MB "+
						"[Maximum] "+	memMax+"MB"
				);
				// Waits up to TIMEOUT_PRIMARY_THREAD between reports; a notify from shutdownServer
				// wakes it early and the loop then sees isEnd, while an interrupt or spurious
				// wake-up only adds one more report.
				synchronized(this.syncObject){
					try{this.syncObject.wait(Constants.TIMEOUT_PRIMARY_THREAD);}catch(InterruptedException e){}
				}
			}
		}catch(Exception ex){
			// Caught here so that, after the finally block, the thread listing and System.exit
			// below still run.
			ErrorLogger.log(ex.getMessage(), ex, null);
		}finally{

			// Services stop roughly in reverse of startup, with the loggers last so the others can
			// still log while stopping.
			if(this.srv_shutdown!=null){						
				this.srv_shutdown.shutdown();
			}

			if(this.srv_status!=null){
				this.srv_status.shutdown();
			}

			if(this.srv_alert!=null){
			
				this.srv_alert.shutdown();
			}
			if(this.srv_testAva!=null){						
				this.srv_testAva.shutdown();
			}			
			if(this.srv_test3rd!=null){
				this.srv_test3rd.shutdown();
			}
		
			if(this.srv_config!=null){						
				this.srv_config.shutdown();
			}

			// Shutdown Services for Error and Events
			if(this.srv_logger_errors!=null){						
				this.srv_logger_errors.shutdown();
			}
			if(this.srv_logger_events!=null){
				this.srv_logger_events.shutdown();
			}
			if(this.srv_logger_events_sql!=null){
				this.srv_logger_events_sql.shutdown();
				this.srv_logger_errors_sql.shutdown();
			}
		}

		// Gives service threads a moment to end before the live threads are listed.
		try{Thread.sleep(500);}catch(InterruptedException ae){}


		// Prints the name and id of every thread still alive, showing any service that has not
		// stopped.
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);

		for(Thread t:threadArray){
			System.out.println(t.getName()+" : "+t.getId());
		}

		System.out.println ("Server shutdown at "+StartServices.DATE_FORMAT.format(System.currentTimeMillis())+".");

		// Ends the JVM even if some non-daemon service thread is still running.
		System.exit(0);
	}

	/**
	 * Reads the server XML once and creates, but does not start, every service from it. Reference
	 * is set up and the host login checked before any service exists, and EventLogger and
	 * ErrorLogger get their queues before the services that log are created. Any error propagates
	 * to run, except while building the web console server, where it is caught.
	 */
	private final void initialize() throws Exception {

		byte[] bserver					= FileTools.readFromTextFile(this.base_path+Constants.PATH_SERVER_CONFIG);
		XMLParser xserver				= new XMLParser(bserver);
		XMLElement rserver				= xserver.getRootElement();
		xserver							= null;
		bserver							= null;

		/* ----------------------------------------------------------
		 * Initialize System Reference Instance based on Startup Count
		 * ----------------------------------------------------------
		 */
		Reference.getInstance(this.getStartupCount(this.base_path+Constants.PATH_STARTUP_COUNTER,true), this.name_instance);

		String remoteIP = rserver.getChild("AS400").getChild("Ip").getValue();

		String remoteUser = rserver.getChild("AS400").getChild("User").getValue();
		String remotePassword = rserver.getChild("AS400").getChild("Password").getValue();

		// The connection is only checked and dropped again; a failed check throws out of
		// initialize, so nothing starts.
		EventLogger.info("Attempting connection to AS/400.");
		AS400Connectivity as400 = new AS400Connectivity(remoteIP,remoteUser,remotePassword,null,null);
		as400.checkConnection();
		EventLogger.info("Connection successful.");
		as400.disconnectAll();
		as400			= null;

		/*_
		 * JDBCConnectionTable
		 */

		this.jdbc 						= new JDBCConnectionTable();

		/*_
		 * Testing against Database, DB2 for i or else
		 */

		boolean dbenabled 				= rserver.getChild("Database").getAttributeBoolean("Enabled");
		// One connection is opened only to read the product metadata; finally always closes it,
		// and any failure aborts startup.
		if(dbenabled){
			WebSQLConnectionObject wco 	= new WebSQLConnectionObject("default", 
					rserver.getChild("Database").getChild("Url").getValue(),
					rserver.getChild("Database").getChild("Driver").getValue(),
					rserver.getChild("Database").getChild("Jar").getValue(),
					rserver.getChild("Database").getChild("User").getValue(),
					rserver.getChild("Database").getChild("Password").getValue());

			Connection conn = null;
			try{
				conn 		= this.jdbc.getConnection(wco);

				DatabaseMetaData meta = conn.getMetaData();

				String dbproduct = meta.getDatabaseProductName()+" "+
				meta.getDatabaseMajorVersion()+" "+
				meta.getDatabaseMinorVersion()+" "+
				meta.getDatabaseProductVersion();
				meta 		= null;

				// Name and version parts are joined with spaces; if the result contains the text
				// DB2 the table is flagged, otherwise the flag is left unset.
				if(dbproduct.indexOf("DB2")>=0){

					this.jdbc.setDB2(true);
				}
			}catch(Exception ex){
				throw ex;
			}finally{
				if(conn!=null){
					try{conn.close();}catch(Exception ex){}
					conn=null;	
				}
			}
		}

		/*_
		 * BusinessDate
		 */
		BusinessDate.getInstance(
				rserver.getChild("BusinessDate").getChild("Schema").getValue(),
				rserver.getChild("BusinessDate").getChild("Table").getValue(),
				rserver.getChild("BusinessDate").getChild("Column").getValue());

		/*_
		 * Message Queue and Service for Logging Events
		 */
		StringQueueImpl q_logger_events 		= new StringQueue("mologevents");
		// EventLogger writes to the first queue; the second is passed both to EventLoggerService
		// and, when the database is enabled, to EventLoggerSQLService.
		StringQueueImpl q_logger_events_sql		= new StringQueue("mologevents-sql");
		EventLogger.setMessageQueue(q_logger_events);
		// OutputConsole, MaximumSize, MaximumGeneration and Append are read the same way for both
		// logger services; a non-numeric size or generation throws NumberFormatException.
		this.srv_logger_events 					= new EventLoggerService(
				this,
				"moLogEvents", 
				this.getFullName(),
				q_logger_events, q_logger_events_sql,
				this.base_path,
				Boolean.parseBoolean(rserver.getChild("Logging").getChild("OutputConsole").getValue()),
				Integer.parseInt(rserver.getChild("Logging").getChild("MaximumSize").getValue()),
				Integer.parseInt(rserver.getChild("Logging").getChild("MaximumGeneration").getValue()),
				Boolean.parseBoolean(rserver.getChild("Logging").getChild("Append").getValue()));

		/*_
		 * Message Queue and Service for Logging Errors
		 */
		ErrorQueueImpl q_logger_errors 			= new ErrorQueue("mologerrors");
		// Same two-queue arrangement as for events, here with ErrorLogger, ErrorLoggerService and
		// ErrorLoggerSQLService.
		ErrorQueueImpl q_logger_errors_sql		= new ErrorQueue("mologerrors-sql");
		ErrorLogger.setMessageQueue(q_logger_errors);
		this.srv_logger_errors 					= new ErrorLoggerService(
				this,
				"moLogErrors", 
				this.getFullName(),
				q_logger_errors, q_logger_errors_sql,
				this.base_path,
				Boolean.parseBoolean(rserver.getChild("Logging").getChild("OutputConsole").getValue()),
				Integer.parseInt(rserver.getChild("Logging").getChild("MaximumSize").getValue()),
				Integer.parseInt(rserver.getChild("Logging").getChild("MaximumGeneration").getValue()),
				Boolean.parseBoolean(rserver.getChild("Logging").getChild("Append").getValue()));

		/*_
		 * Services writing events and errors to tables ev and er
		 */
		if(dbenabled){
			// Created only with the database enabled, matching the single null check in run.
			this.srv_logger_events_sql			= new EventLoggerSQLService(this, "moLogEventsSQL", this.getFullName(), q_logger_events_sql, this.jdbc);
			this.srv_logger_errors_sql			= new ErrorLoggerSQLService(this, "moLogErrorsSQL", this.getFullName(), q_logger_errors_sql, this.jdbc);
		}

		/*_
		 * Configuration
		 */
		this.srv_config 	= new Configuration(this, "Configuration", this.getFullName(), base_path, jdbc);
		
		/*_
		 * Monitoring Alert and CommSRV
		 */
		
		this.srv_alert	= new AlertService(this, "Alert", this.getFullName(),
				rserver.getChild("AS400").getChild("Ip").getValue(),rserver.getChild("AS400").getChild("User").getValue(),
				rserver.getChild("AS400").getChild("Password").getValue(),
				this.jdbc);
		
		/*_
		 * Test DSPC Connectivity
		 */
		this.srv_testAva = new TestDSPCAvailablity(this, "TestDSPCConnectivity", this.getFullName(),
				this.jdbc);

		/*_
		 * Test 3rd Party Connectivity
		 */
		this.srv_test3rd = new Test3rdPartyConn(this, "Test3rdPartyConnectivity", this.getFullName(),
				this.jdbc);

		/*_
		 * Monitor Shutdown Queue
		 */
		this.srv_shutdown = new ServerOnlineShutdown(
				this,
				"ServerShutdownMonitor", this.getFullName(),
				rserver.getChild("AS400").getChild("Ip").getValue(),rserver.getChild("AS400").getChild("User").getValue(),
				rserver.getChild("AS400").getChild("Password").getValue(),
				rserver.getChild("AS400").getChild("System").getChild("QueueRead").getChild("Path").getValue());

		/*_
		 * WebConsole
		 */
		Server server 	= null;
		
		// Any failure here, such as a non-numeric port, only logs a message and leaves server
		// null, which also skips the status service.
		try{
			String jks_path 	= rserver.getChild("webconsole").getChild("keystore").getValue();
			// A non-blank keystore path is resolved against base_path, so "conf/" and
			// "ssl/key.jks" give "conf/ssl/key.jks"; a blank one is passed as is.
			if(jks_path.trim().length()>0){
				jks_path = this.base_path+ jks_path ;
			}

			server = new Server(
					rserver.getChild("webconsole").getChild("ip").getValue(),
					Integer.parseInt(rserver.getChild("webconsole").getChild("port").getValue()),
					3, Constants.SOCKET_TIMEOUT, "default", 
					Boolean.parseBoolean(rserver.getChild("webconsole").getChild("ssl").getValue()),
					jks_path,
					rserver.getChild("webconsole").getChild("password").getValue());
		}catch(Exception ex){
			EventLogger.info("Web console is not available");
		}

		if(server!=null){
			// Outside the try, so a failure here does abort startup.
			server.initialize();
		}

		/*_
		 * Server Status, ServerInteractiveStatus
		 */
		if(server!=null){
			this.srv_status=new ServerInteractiveStatus(
					this, 
					"ServerStatus",
					this.getFullName(), server,
					this.base_path, rserver.getChild("AS400").getChild("Ip").getValue(), this.jdbc);
		}
	}


	/**
	 * Reads the counter file, and when update is true advances it and writes it back, returning
	 * the new value. Any read or parse failure counts as 0. Counting wraps: 3 becomes 4 when
	 * MAX_RESTART is above 3, MAX_RESTART-1 becomes MAX_RESTART, and MAX_RESTART or a negative
	 * value becomes 0. A failed write propagates.
	 */
	private final int getStartupCount(String path_vers, boolean update)throws Exception{
		byte[] bvers 				= null;
		String svers 				= null;
		int ivers					= 0;

		try{
			bvers = FileTools.readFromTextFile(path_vers);
			svers = StringTools.toString(bvers);
			ivers = Integer.parseInt(svers);
		}catch(Exception ex){

		}

		if(update){

			if(ivers>=0 && ivers<Constants.MAX_RESTART){
				ivers++;
			}else{
				ivers=0;
			}

			svers 		= Integer.toString(ivers);
			bvers       = StringTools.toByteArray(svers);
			try{
				FileTools.updateTextFile(path_vers,bvers,false);
			}catch(Exception ex){
				throw ex;
			}
		}
		return 		ivers;
	}

	/*_
	 * Implementation of ThreadParentImpl
	 */

	@Override
	public String getFullName() {
		// Returns the calling thread's name; initialize runs on the launching thread, so every
		// service receives that thread's name.
		return Thread.currentThread().getName();			
	}
	
	@Override
	public void callbackShutdown(int id){
		this.callbackShutdown();
	}
	
	@Override
	public void callbackShutdown(){
		
	}
	
	@Override
	public void shutdownServer() {
		// The flag is set before notify, so the woken loop exits instead of logging again; if run
		// is not waiting, the flag alone ends the loop at its next check.
		this.isEnd=true;
		synchronized(this.syncObject){
			this.syncObject.notify();
		}
	}


	/**
	 * First argument is the instance name (default server1), second the base path (default
	 * "default"); empty arguments keep the defaults and both are trimmed. Example: "alpha" and
	 * "/opt/x" give instance ALPHA and base path "/opt/x/". Startup exceptions are logged through
	 * ErrorLogger.
	 */
	public static void main(String[] args) {
		try {
			String name_instance	= "server1";
			if(args.length >= 1) {
				if(args[0].length()>0){
					name_instance	= args[0];
				}
			}
			name_instance			= name_instance.trim();

			String path_base		= "default";
			if(args.length >= 2) {
				if(args[1].length()>0){
					path_base		= args[1];
				}
			}
			path_base				= path_base.trim();

			VersionControl.printCopyright();
			
			StartServices ss 			= new StartServices(path_base, name_instance);
			
			ss.run();

		}catch(Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
	}
	/*_
	 * Timestamp format for startup and shutdown messages
	 */
	static{
		DATE_FORMAT=new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS");
	}
}
