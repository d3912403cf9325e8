package com.braledex.hades.services;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.hades.connectivity.AS400Connectivity;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.logger.EventLogger;
import com.braledex.hades.miscellaneous.Constants;
import com.braledex.hades.miscellaneous.DataQueueMessage;
import com.braledex.hades.services.threads.ThreadChild;
import com.braledex.hades.services.threads.ThreadParentImpl;

/**
 * Polls a data queue and shuts the server down when an "*END" message arrives.
 */
public class ServerOnlineShutdown extends ThreadChild {

	private AS400Connectivity as400;

	public ServerOnlineShutdown(ThreadParentImpl ti, String name, String parent_name, String dtaq_ip, String dtaq_user, String dtaq_password, String dtaq_getpath) throws Exception {

		super(ti, name, parent_name);

		as400 = new AS400Connectivity(dtaq_ip, dtaq_user, dtaq_password, dtaq_getpath, null);

	}

	public void run() {

		try {

			// PRIORITY_MONITOR (2) is below Thread.NORM_PRIORITY (5). A failure here is logged and the
			// thread carries on.
			setPriority(Constants.PRIORITY_MONITOR);

		} catch (Exception ex) {

			ErrorLogger.log(ex.getMessage(), ex, null);

		}

		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");

		try {

			// A failed connection check is only logged. The loop still tries to read.
			as400.checkConnection();

		} catch (Exception ex) {

			ErrorLogger.log(ex.getMessage(), ex, null);

		}

		while (!isEnd) {

			try {

				DataQueueMessage dqe = as400.readDataQueue();

				if (dqe != null) {

					byte[] b = dqe.getData();

					// Empty messages are ignored. The text is trimmed and compared ignoring case,
					// so " *end " also matches.
					if (b.length > 0) {

						String s = StringTools.fromCp037ByteArray(b);

						if (s.trim().equalsIgnoreCase("*END")) {

							EventLogger.warn("Shutdown requested by " + dqe.getSenderInfo());

							// The server is told to stop before this thread ends its own loop.
							ti.shutdownServer();
							
							isEnd = true;

						}
					}
				}
			} catch (Exception ex) {

				ErrorLogger.log(ex.getMessage(), ex, null);

			}
		}

		as400.disconnectAll();

		shutdownParent();
	}
}
