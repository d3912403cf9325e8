package com.braledex.hades.services;

import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.hades.connectivity.jdbc.JDBCConnectionTableImpl;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.logger.EventLogger;
import com.braledex.hades.miscellaneous.Constants;
import com.braledex.hades.objects.Instance;
import com.braledex.hades.services.threads.ThreadParentImpl;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Every ten minutes, sends an HTTP request to each instance from getRun3rdParty and records the
 * response code or the error text through update3rdPartyStatus.
 */
public class Test3rdPartyConn extends ServerAbstract {	

	private SimpleDateFormat	DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");	
	private SimpleDateFormat	TIME_FORMAT1 = new SimpleDateFormat("HHmmss");

	private ArrayList<Instance>		aaIns 	= new ArrayList<Instance>();
	
	public Test3rdPartyConn(ThreadParentImpl ti, String name, String parent_name, JDBCConnectionTableImpl jdbc) throws Exception {

		super(ti, name, parent_name, jdbc);

	}

	public void run() {

		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");

		try {

			while (!isEnd) {

				// The instance list is re-read on every pass. A null list skips the pass.
				aaIns = getRun3rdParty();
				
				if (aaIns != null) {
					
					for (Instance inst : aaIns) {
								
						String instance = inst.getInstance();
						String ip = inst.getIp();
						int port = inst.getPort();					
						
						HTTPClient client = null;
						
						try {
	
							client = new HTTPClient(ip, port, false, Constants.TIMEOUT_SOCKET_CONNECT, 30000);
	
							client.connect();
							
							HTTPMessage ohttp = client.writeAndRead(ip, String.valueOf(port));
							
							if (ohttp != null) {
								
								// A response without a header records nothing for that instance on
								// this pass.
								if (ohttp.getHeader() != null) {
									
									update3rdPartyStatus(DATE_FORMAT.format(System.currentTimeMillis()), TIME_FORMAT1.format(System.currentTimeMillis()), instance, ohttp.getHeaders().get("ResponseCode"));									
									
								}	
								
							} else {
								
								update3rdPartyStatus(DATE_FORMAT.format(System.currentTimeMillis()), TIME_FORMAT1.format(System.currentTimeMillis()), instance, "No response");							
								
							}
							
						} catch (UnknownHostException ex) {

							// An unknown host records "Unknown Host: " plus the message and,
							// unlike other failures, is not sent to ErrorLogger.
							update3rdPartyStatus(DATE_FORMAT.format(System.currentTimeMillis()), TIME_FORMAT1.format(System.currentTimeMillis()), instance, "Unknown Host: " + ex.getMessage().trim());

						} catch (Exception ex) {					

							update3rdPartyStatus(DATE_FORMAT.format(System.currentTimeMillis()), TIME_FORMAT1.format(System.currentTimeMillis()), instance, ex.getMessage() == null ? ex.toString() : ex.getMessage().trim());

							ErrorLogger.log(ex.getMessage(), ex, null);
							
						} finally {
							
							// The connection is closed on every path, the failed ones too.
							if (client != null) client.close();
							
						}
					}
				}
				
				// Ten minutes between passes, as in TestDSPCAvailablity. An interrupt only cuts
				// the wait short.
				try { Thread.sleep(Constants.TIMEOUT_TEST_FIRE_SERVICE); } catch (InterruptedException ex) {}
				
			}
		} catch (Exception ex) {

			// Any exception outside the per-instance handling ends the thread.
			ex.printStackTrace();

		}
	}

}
