/*
 * Builds numeric reference strings for three streams (host, fast, logs), each made from a
 * zero-padded startup count and a per-stream running counter, with fast and logs prefixed by the
 * three-digit day of year of the given timestamp. The first getInstance(int, String) call creates
 * the single shared instance, and later calls ignore their arguments.
 */
package com.braledex.hades.miscellaneous;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Reference {

	/**
	 * Pattern DDD gives the day of year padded to three digits, so 1 February becomes "032", in
	 * the default time zone.
	 */
	private static final SimpleDateFormat JULIAN_DAY = new SimpleDateFormat(
			"DDD");
	private static final String ZEROS = "000000000";

	private static final int MAX_FAST_RUNNING = 9999;
	private static final int MAX_HOST_RUNNING = 9999999;
	private static final int MAX_LOGS_RUNNING = 9999999;

	private int startupCount;
	private String instance_name;

	private volatile int logsRunningNumber = 0;
	private volatile int hostRunningNumber = 0;
	private volatile int fastRunningNumber = 0;

	private static Reference INSTANCE;

	private Reference(int startupCount, String instance_name) {
		super();
		this.startupCount = startupCount;
		this.instance_name = instance_name;
	}

	/**
	 * The counter runs from 1 to 9999999: at the cap it resets to 0 before the increment. With
	 * startupCount 3 the first call returns "03" + "0000001" = "030000001"; tstm is not used here.
	 */
	public final synchronized String getHostReference(long tstm) {
		if (hostRunningNumber < 0 || hostRunningNumber >= MAX_HOST_RUNNING)
			hostRunningNumber = 0;

		hostRunningNumber++;

		return new StringBuilder(String.valueOf(getStartupCount())).append(
				getNumber(hostRunningNumber, 7)).toString();
	}

	/**
	 * Four-digit counter wrapping after 9999; on day 32 with startup 3 the first call gives "032"
	 * + "03" + "0001" = "032030001".
	 */
	public final synchronized String getFastReference(long tstm) {
		if (fastRunningNumber < 0 || fastRunningNumber >= MAX_FAST_RUNNING)
			fastRunningNumber = 0;

		fastRunningNumber++;

		return new StringBuilder(String.valueOf(getJulianDay(tstm))).append(
				String.valueOf(getStartupCount())).append(
				getNumber(fastRunningNumber, 4)).toString();
	}

	public final synchronized String getLogsReference(long tstm) {
		if (logsRunningNumber < 0 || logsRunningNumber >= MAX_LOGS_RUNNING)
			logsRunningNumber = 0;

		logsRunningNumber++;

		return new StringBuilder(String.valueOf(getJulianDay(tstm))).append(
				String.valueOf(getStartupCount())).append(
				getNumber(logsRunningNumber, 7)).toString();
	}

	private final String getJulianDay(long tstm) {
		return JULIAN_DAY.format(new Date(tstm));
	}

	/**
	 * Left-pads n with zeros from ZEROS up to s digits, which allows s up to 9; longer numbers
	 * come back unchanged.
	 */
	private final String getNumber(int n, int s) {
		String n_ = String.valueOf(n);

		if (n_.length() < s) {
			return new StringBuilder(ZEROS.substring(0, s - n_.length()))
					.append(n_).toString();
		}
		return n_;
	}

	/**
	 * Pads to at least two digits, so 7 becomes "07"; a count of 100 or more stays three digits
	 * and widens every reference.
	 */
	private final String getStartupCount() {
		String n_ = String.valueOf(startupCount);

		if (n_.length() < 2) {
			n_ = (new StringBuilder("0")).append(n_).toString();
		}

		return n_;
	}

	public final String getInstanceName() {
		return instance_name;
	}

	public synchronized final static Reference getInstance(int startupCount,
			String instance_name) {
		if (INSTANCE == null)
			INSTANCE = new Reference(startupCount, instance_name);
		return INSTANCE;
	}

	public final static Reference getInstance() {
		return INSTANCE;
	}
}
