/*
 * Process-wide list of allowed outgoing codes: callers insert strings, then isValid checks
 * membership using equals.
 */
package com.braledex.hades.miscellaneous;

import java.util.ArrayList;

public class AllowedOutgoingTC {

	private ArrayList<String> alist;
	private static AllowedOutgoingTC INSTANCE;

	private AllowedOutgoingTC() {
		alist = new ArrayList<String>();
	}

	public final void insert(String tc) {
		// Duplicates are kept, and a null string can be stored, which then makes isValid(null)
		// true.
		alist.add(tc);
	}

	public final boolean isValid(String tc) {
		return alist.contains(tc);
	}

	public final static AllowedOutgoingTC getInstance() {
		if (INSTANCE == null)
			INSTANCE = new AllowedOutgoingTC();
		return INSTANCE;
	}
}
