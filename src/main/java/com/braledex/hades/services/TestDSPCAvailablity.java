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
import java.util.Date;
import java.util.HashMap;

/**
 * About every ten minutes, requests /favicon.ico from each instance and records the status. One
 * sick record per subsystem and instance is kept while the code is not 200 and removed once it is
 * 200.
 */
public class TestDSPCAvailablity extends ServerAbstract {	

	private SimpleDateFormat	DAY_FORMAT = new SimpleDateFormat("EE");
	private SimpleDateFormat	DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");	
	private SimpleDateFormat	TIME_FORMAT1 = new SimpleDateFormat("HHmmss");
	private SimpleDateFormat	TIME_FORMAT2 = new SimpleDateFormat("HH:mm");

	private ArrayList<Instance>		aaIns 	= new ArrayList<Instance>();
	
	private HashMap<String, String>	hhead = new HashMap<String, String>();
	private HashMap<String, String>	hparm = new HashMap<String, String>();
	
	public TestDSPCAvailablity(ThreadParentImpl ti, String name, String parent_name, JDBCConnectionTableImpl jdbc) throws Exception {

		super(ti, name, parent_name, jdbc);

	}

	public void run() {

		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");

		String startTime = "02:30";
		String endTime = "04:00";		
		
		while (!isEnd) {

			try {
				
				// The "Fri" check relies on the default locale's short day name.
				String day = DAY_FORMAT.format(System.currentTimeMillis());
				String time = TIME_FORMAT2.format(System.currentTimeMillis());
				
				// All three times are parsed with "HH:mm", so they fall on the same day and only
				// the clock time is compared. The bounds are exclusive, so 02:30 and 04:00
				// themselves do not match.
				Date t1 = TIME_FORMAT2.parse(startTime);
				Date t2 = TIME_FORMAT2.parse(endTime);
				
				Date currTime = TIME_FORMAT2.parse(time);
				
				if (day.equalsIgnoreCase("Fri") && (currTime.after(t1) && currTime.before(t2))) {
					
					try {

						// 90 minutes is 5,400,000 ms. Starting at 02:31 this sleeps until about
						// 04:01, past the window.
						Thread.sleep(Constants.TIMEOUT_STOP_TEST_FIRE_SERVICE);

					} catch (InterruptedException ex) {}
					
				}
				
				aaIns = getRunInst();
				
				if (aaIns != null) {
					
					for (Instance inst : aaIns) {
						
						String instance = inst.getInstance();
						String subsystem = inst.getSbs();
						String ip = inst.getIp();
						int port = inst.getPort();					
						
						HTTPClient client = null;
						
						try {
	
							client = new HTTPClient(ip, port, false, Constants.TIMEOUT_SOCKET_CONNECT, 30000);
	
							client.connect();
							
							HTTPMessage resp = client.writeAndRead("127.0.0.1", "/favicon.ico", hparm, hhead, "GET", null, true, true);
							
							if (resp != null) {
								
								String code = resp.getHeaders().get("ResponseCode");
								
								if (code.equalsIgnoreCase("200")) {					
									
									// A sick record is written only when none exists and is
									// cleared on a 200, so repeated failures never add more rows.
									if (getSickInstance(subsystem, instance).size() > 0) {
										
										deleteSickInstance(subsystem, instance);		
										
									}
									
								} else {
									
									if (getSickInstance(subsystem, instance).size() == 0) {
										
										logSickInstance(DATE_FORMAT.format(System.currentTimeMillis()), TIME_FORMAT1.format(System.currentTimeMillis()), subsystem, instance, ip, port, "Response Code : " + code);
										
									}
									
								}					
								
								// The status is updated for every response, whether the code is
								// 200 or not.
								updateDSPCStatus(DATE_FORMAT.format(System.currentTimeMillis()), TIME_FORMAT1.format(System.currentTimeMillis()), subsystem, instance, code);
								
							} else {
								
								updateDSPCStatus(DATE_FORMAT.format(System.currentTimeMillis()), TIME_FORMAT1.format(System.currentTimeMillis()), subsystem, instance, "No response");							
								
							}
							
						} catch (UnknownHostException ex) {
	
							// An unknown host updates the status but writes no sick record.
							updateDSPCStatus(DATE_FORMAT.format(System.currentTimeMillis()), TIME_FORMAT1.format(System.currentTimeMillis()), subsystem, instance, "Unknown Host: " + ex.getMessage().trim());
	
						} catch (Exception ex) {					
	
							String error = ex.getMessage() == null ? ex.toString() : ex.getMessage().trim();
							
							if (getSickInstance(subsystem, instance).size() == 0) {
								
								logSickInstance(DATE_FORMAT.format(System.currentTimeMillis()), TIME_FORMAT1.format(System.currentTimeMillis()), subsystem, instance, ip, port, error);
								
							}
							
							updateDSPCStatus(DATE_FORMAT.format(System.currentTimeMillis()), TIME_FORMAT1.format(System.currentTimeMillis()), subsystem, instance, error);
							
							ErrorLogger.log(ex.getMessage(), ex, null);
							
						} finally {
							
							// The connection is closed on every path, the failed ones too.
							if (client != null) client.close();
							
						}
					}
				}

			} catch (Exception ex) {

				// Any other error in a pass is logged and the loop continues.
				ErrorLogger.log(ex.getMessage(), ex, null);

			}
			
			try {

				// Ten minutes is 600,000 ms between passes, after a failed pass too. An interrupt
				// only cuts the wait short.
				Thread.sleep(Constants.TIMEOUT_TEST_FIRE_SERVICE);

			} catch (InterruptedException ex) {}
		}
	}

}
