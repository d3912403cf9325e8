package com.braledex.hades.services;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.hades.connectivity.jdbc.JDBCConnectionTableImpl;
import com.braledex.hades.console.HTTPResponseHelper;
import com.braledex.hades.console.HTTPServer;
import com.braledex.hades.console.LoginMemory;
import com.braledex.hades.console.Server;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.logger.EventLogger;
import com.braledex.hades.miscellaneous.Constants;
import com.braledex.hades.services.threads.ThreadParentImpl;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Accept loop that hands each client connection to a worker thread kept in a fixed slot table. A
 * worker frees its slot through callbackShutdown(id).
 */
public class ServerInteractiveStatus extends ServerAbstract implements ThreadParentImpl {

	private Server					server;
	
	private String					base_path;
	private String					as400_ip;
	private String					path_abcs;
	private ServerInteractiveStatusChild[]	children;
	private long					server_up_since;

	public ServerInteractiveStatus(ThreadParentImpl ti, String name, String parent_name, Server server, String base_path, String as400_ip, JDBCConnectionTableImpl jdbc) throws Exception {
		
		super(ti, name, parent_name, jdbc);
		
		this.server = server;
		this.base_path = base_path;
		this.as400_ip = as400_ip;
		
		// Thirty slots cap the number of concurrent connections. Any further connection gets the
		// busy reply and is closed.
		children = new ServerInteractiveStatusChild[Constants.INSTANCES_CONSOLE_WORKER];
		
		server_up_since = System.currentTimeMillis();
		
	}

	@Override
	public void run() {
		
		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
		
		try {
			
			while (!isEnd) {
				
				Socket client = server.acceptConnection();
				
				// Logins idle for 10 minutes are forgotten; accept returns at least once a minute.
				LoginMemory.getInstance().removeExpiredReferences();
				
				if (client != null) {
					
					// A client that fails here, for example one that reset the connection, is logged and
					// closed; the loop goes on accepting.
					try {
					
						// With linger on and a one-second timeout, close() blocks for at most a second
						// while pending data, such as the busy reply, is sent.
						client.setSoLinger(true, 1);
					
						int slot = -1;
					
						// The first free slot is taken. Its index is also the worker id and the suffix
						// of the worker's name.
						for (int i = 0; i < children.length; i++) {
						
							if (children[i] == null) {
							
								slot = i;
								break;
							
							}
						}
					
						if (slot >= 0) {
						
							ServerInteractiveStatusChild child = new ServerInteractiveStatusChild(this, "HTTPServiceWorker-" + Integer.toString(slot), this.getFullName(), slot, this.getJDBCConnectionTable(), new HTTPServer(client, base_path, Constants.SOCKET_MESSAGE_SIZE_LIMIT), as400_ip, path_abcs, base_path, server.isSSL(), server_up_since);
						
							children[slot] = child;
						
							children[slot].start();
						
						} else {
						
							try {
							
								// A failed write is ignored so that the socket is still closed.
								client.getOutputStream().write(getTooManyRequestsError());
							
							} catch (Exception ex) {}
						
							client.close();
						
						}
					} catch (Exception ex) {
						
						ErrorLogger.log(ex.getMessage(), ex, null);
						
						client.close();
						
					}
				}
				
			}
			
		} catch (Exception ex) {
			
			// A SocketException after isEnd is set is treated as the normal end of shutdown and is
			// not logged.
			if (!(ex instanceof SocketException && isEnd)) {
				
				ErrorLogger.log(ex.getMessage(), ex, null);
				
			}
		}
		
		// Workers that already report isShutdown stay in the array, which is dropped right after.
		for (int i = 0; i < children.length; i++) {
			
			if (children[i] != null && !children[i].isShutdown()) {
				
				children[i].shutdown();
				children[i] = null;
				
			}
		}
		
		children = null;
		
		server.close();
		disconnectAll();
		shutdownParent();
		
	}
	
	private final byte[] getTooManyRequestsError() throws Exception {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		byte[] bdata = StringTools.toByteArray("Server busy. Try again later.");
		
		baos.write(StringTools.toByteArray(HTTPResponseHelper.getTooManyRequests("text/plain", false, bdata)));
		baos.write(bdata);
		
		return baos.toByteArray();
		
	}

	/**
	 * Called with the worker's own slot id. Clearing the slot lets the accept loop reuse it.
	 */
	public void callbackShutdown(int id) {
		
		children[id].shutdown();
		children[id] = null;
		
	}

	public void callbackShutdown() {
		
		for (int i = 0; i < children.length; i++) {
			
			if (children[i] != null) {
				
				children[i].shutdown();
				children[i] = null;
				
			}
		}		
	}

	/**
	 * isEnd is set before interrupt() so that the loop, once woken, sees it and exits.
	 */
	public void shutdownServer() {
		
		isEnd = true;
		
		interrupt();
		
	}

}
