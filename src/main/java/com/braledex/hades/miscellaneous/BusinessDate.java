/*
 * Holds one schema, table and column triple that other code reads through the static no-argument
 * getInstance.
 */
package com.braledex.hades.miscellaneous;

public class BusinessDate {

	private String schema;
	private String table;
	private String column;

	private static BusinessDate INSTANCE;

	private BusinessDate(String schema, String table, String column) {
		super();
		this.schema = schema;
		this.table = table;
		this.column = column;
	}

	public final String getSchema() {
		return schema;
	}

	public final String getTable() {
		return table;
	}

	public final String getColumn() {
		return column;
	}

	public final static BusinessDate getInstance(String schema, String table,
			String column) {
		// Each call replaces the stored instance rather than reusing it; the no-argument
		// getInstance returns null until this has run once.
		INSTANCE = new BusinessDate(schema, table, column);
		return getInstance();
	}

	public final static BusinessDate getInstance() {
		return INSTANCE;
	}

}
