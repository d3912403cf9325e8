/*
 * Shared constants: numeric priorities, config file paths, timeout values, worker counts, a
 * restart limit, socket size limits and two field sizes.
 */
package com.braledex.hades.miscellaneous;

public class Constants {

	/**
	 * Ten distinct values running from 1 to 10, one for each category.
	 */
	public final static int PRIORITY_ERROR = 1;
	public final static int PRIORITY_MONITOR = 2;
	public final static int PRIORITY_LOGGER_SQL = 3;
	public final static int PRIORITY_LOGGER_TXT = 4;
	public final static int PRIORITY_BROWSE = 5;
	public final static int PRIORITY_PARSER = 6;
	public final static int PRIORITY_USER_METHOD = 7;
	public final static int PRIORITY_SERVICE = 8;
	public final static int PRIORITY_SOCKET = 9;
	public final static int PRIORITY_CONSOLE = 10;

	/**
	 * Relative paths, so they resolve against the process working directory when opened as files.
	 */
	public final static String PATH_SERVER_CONFIG = "cfg/server.xml";
	public final static String PATH_STARTUP_COUNTER = "cfg/control.dat";
	public final static String PATH_ERROR_CODES = "cfg/err.txt";
	public final static String PATH_MONITOR_CONFIG = "cfg/config.xml";

	/**
	 * Plain int timeouts; several share a value, such as 10000 for alert, socket connect and
	 * retry, so changing one constant leaves the others unchanged.
	 */
	public final static int TIMEOUT_ALERT_SERVICE = 10000;
	public final static int TIMEOUT_CONFIG_SERVICE = 60000;
	public final static int TIMEOUT_TEST_FIRE_SERVICE = 600000;
	public final static int TIMEOUT_STOP_TEST_FIRE_SERVICE = 5400000;
	public final static int TIMEOUT_INITIAL_STARTUP = 6000;
	public final static int TIMEOUT_BROADCAST_LISTEN = 4000;
	public final static int TIMEOUT_SOCKET_CONNECT = 10000;
	public final static int TIMEOUT_SOCKET_READ_INIT = 5000;
	public final static int TIMEOUT_SOCKET_READ = 55000;
	public final static int TIMEOUT_DTAQ_READ = 30000;
	public final static int TIMEOUT_DEQUEUE = 60000;
	public final static int TIMEOUT_PRIMARY_THREAD = 300000;
	public final static int TIMEOUT_RETRY = 10000;
	public final static int TIMEOUT_ACTIVITY_THREAD = 600000;
	public final static int TIMEOUT_BROADCAST_THREAD = 5000;
	public final static int TIMEOUT_MONITORING_THREAD = 1000;

	/**
	 * Worker counts: 3 general workers and 30 for console work.
	 */
	public final static int INSTANCES_WORKER = 3;
	public final static int INSTANCES_CONSOLE_WORKER = 30;

	public final static int MAX_RESTART = 99;

	/**
	 * SOCKET_BUFFER_SIZE is 2^12; the message threshold, upload threshold and size limit are 2^21,
	 * 2^22 and 2^30, all below Integer.MAX_VALUE, so each fits an int.
	 */
	public final static int SOCKET_TIMEOUT = 50000;
	public final static int SOCKET_TIMEOUT_FILE = 600000;
	public final static int SOCKET_TIMEOUT_UPLOAD_MISSING_BYTES = 2000;
	public final static int SOCKET_BUFFER_SIZE = 4096;
	public final static int SOCKET_MESSAGE_THRESHOLD = 2097152;
	public final static int SOCKET_MESSAGE_SIZE_LIMIT = 1073741824;
	public final static int SOCKET_UPLOAD_THRESHOLD = 4194304;

	public final static int C_ADDITIONAL_SIZE = 250;
	public final static int C_ADDTLINF_SIZE = 512;
}
