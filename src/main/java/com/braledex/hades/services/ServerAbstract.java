/*
 * Gives a service thread named queries on the monitoring tables. Each public method binds its
 * values through prepare in placeholder order and maps text rows onto domain objects column by
 * column. The readers return rows flagged pending, and the matching update methods flag them done,
 * so marking a row stops it from coming back on the next poll. The conn field is shared by every
 * statement of one instance.
 */
package com.braledex.hades.services;

import com.braledex.hades.connectivity.jdbc.JDBCConnectionTableImpl;
import com.braledex.hades.objects.DataQueue;
import com.braledex.hades.objects.Instance;
import com.braledex.hades.objects.Job;
import com.braledex.hades.objects.JobLog;
import com.braledex.hades.objects.Operator;
import com.braledex.hades.objects.StackMessage;
import com.braledex.hades.services.threads.ThreadChild;
import com.braledex.hades.services.threads.ThreadParentImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

/**
 * Super class of the services that work on the database. Every statement runs on the "default"
 * alias over one connection per service, opened on first use. Monitoring rows are pending while
 * their processed flag is 'N' and are marked 'Y' once reported.
 */
public abstract class ServerAbstract extends ThreadChild {

	private JDBCConnectionTableImpl jdbc;
	/**
	 * conn is null before first use and after disconnectAll; getConnection fills it.
	 */
	private Connection conn;

	public ServerAbstract(ThreadParentImpl ti, String name, String parent_name, JDBCConnectionTableImpl jdbc) {
		super(ti, name, parent_name);
		this.jdbc = jdbc;
	}

	public ServerAbstract(ThreadParentImpl ti, String name, String parent_name, int id, JDBCConnectionTableImpl jdbc) {
		super(ti, name, parent_name, id);
		this.jdbc = jdbc;
	}

	public JDBCConnectionTableImpl getJDBCConnectionTable() {
		return jdbc;
	}

	/**
	 * Close errors are ignored, and the field is cleared so that the next statement opens a new
	 * connection through getConnection.
	 */
	public void disconnectAll() {
		if (conn != null) {
			try { conn.close(); } catch (Exception ex) { }
			conn = null;
		}
	}

	public String getSerialNumber() throws Exception {
		// Reads the one system value row by name; an empty result makes get(0) throw
		// IndexOutOfBoundsException instead of returning null.
		return select(false, "select current_character_value from qsys2.system_value_info where system_value_name = ?", "QSRLNBR").get(0)[0];
	}

	public ArrayList<JobLog> getPendingJobLogProcess() throws Exception {
		ArrayList<JobLog> list = new ArrayList<JobLog>();
		// The 17 columns are passed to JobLog in select order, so adding or moving a column means
		// changing both lists together.
		for (String[] r : select(false, "select entrydate, entrytime, subsystem, jobname, jobuser, jobnumber, msgdate, msgtime, msgid, severity, program, module, procedure, msglib, replystatus, msgl1, processed from joblog where processed = ?", "N")) {
			list.add(new JobLog(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15], r[16]));
		}
		return list;
	}

	public ArrayList<Job> getPendingMSGWJobProcess() throws Exception {
		// Both job readers bind "N" and "MSGW" through getPendingJobs: this one keeps only jobs
		// whose status equals MSGW, and the next keeps all the others.
		return getPendingJobs("select entrydate, entrytime, jobname, jobuser, jobnumber, subsystem, status, processed from job where processed = ? and status = ?");
	}

	public ArrayList<Job> getPendingMonJobProcess() throws Exception {
		return getPendingJobs("select entrydate, entrytime, jobname, jobuser, jobnumber, subsystem, status, processed from job where processed = ? and status <> ?");
	}

	private ArrayList<Job> getPendingJobs(String sql) throws Exception {
		ArrayList<Job> list = new ArrayList<Job>();
		for (String[] r : select(false, sql, "N", "MSGW")) {
			list.add(new Job(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]));
		}
		return list;
	}

	public ArrayList<StackMessage> getPendingStckMsgProcess() throws Exception {
		ArrayList<StackMessage> list = new ArrayList<StackMessage>();
		for (String[] r : select(false, "select entrydate, entrytime, msgdate, msgtime, subsystem, jobname, jobuser, jobnumber, pgmname, pgmlib, stmtid, procedure, msgcount, processed from stckmsg where processed = ?", "N")) {
			list.add(new StackMessage(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13]));
		}
		return list;
	}

	public ArrayList<Instance> getPendingInstProcess() throws Exception {
		return toInstances(select(false, "select entrydate, entrytime, subsystem, instance, ip, port, description, processed from sickinst where processed = ?", "N"));
	}

	public ArrayList<Instance> getSickInstance(String sbs, String instance) throws Exception {
		// Unlike the pending reader, this returns the rows of that subsystem and instance whatever
		// their processed flag.
		return toInstances(select(false, "select entrydate, entrytime, subsystem, instance, ip, port, description, processed from sickinst where subsystem = ? and instance = ?", sbs, instance));
	}

	private ArrayList<Instance> toInstances(ArrayList<String[]> rows) {
		ArrayList<Instance> list = new ArrayList<Instance>();
		for (String[] r : rows) {
			list.add(new Instance(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]));
		}
		return list;
	}

	public ArrayList<DataQueue> getPendingDtaqProcess() throws Exception {
		ArrayList<DataQueue> list = new ArrayList<DataQueue>();
		for (String[] r : select(false, "select entrydate, entrytime, libname, dtaqname, nummsg, msglimit, processed from dtaq where processed = ?", "N")) {
			list.add(new DataQueue(r[0], r[1], r[2], r[3], r[4], r[5], r[6]));
		}
		return list;
	}

	public ArrayList<Operator> getOprContact() throws Exception {
		ArrayList<Operator> list = new ArrayList<Operator>();
		// Returns every operator row with no filter; blank channels are not removed here.
		for (String[] r : select(false, "select email, phone from oprcontact")) {
			list.add(new Operator(r[0], r[1]));
		}
		return list;
	}

	public void updateJobLogProcessed(String name, String user, String number, String msgId) throws Exception {
		// Marks every row of that job with that message id, so repeated entries of the same
		// message are cleared together.
		update("update joblog set processed = ? where jobname = ? and jobuser = ? and jobnumber = ? and msgid = ?", "Y", name, user, number, msgId);
	}

	public void updateJobProcessed(String name, String user, String number) throws Exception {
		// Keyed by job only, so it marks that job's rows whatever their status.
		update("update job set processed = ? where jobname = ? and jobuser = ? and jobnumber = ?", "Y", name, user, number);
	}

	public void updateStckMsgProcessed(String name, String user, String number) throws Exception {
		update("update stckmsg set processed = ? where jobname = ? and jobuser = ? and jobnumber = ?", "Y", name, user, number);
	}

	public void updateInstProcessed(String sbs, String instance) throws Exception {
		update("update sickinst set processed = ? where subsystem = ? and instance = ?", "Y", sbs, instance);
	}

	public void updateDtaqProcessed(String lib, String name) throws Exception {
		update("update dtaq set processed = ? where libname = ? and dtaqname = ?", "Y", lib, name);
	}

	public ArrayList<Instance> getRunInst() throws Exception {
		ArrayList<Instance> list = new ArrayList<Instance>();
		// Uses the four-argument Instance constructor (subsystem, instance, ip, port), with no
		// dates or flag.
		for (String[] r : select(false, "select subsystem, instance, ip, port from dspcinst")) {
			list.add(new Instance(r[0], r[1], r[2], r[3]));
		}
		return list;
	}

	public void logSickInstance(String date, String time, String sbs, String instance, String ip, int port, String desc) throws Exception {
		// Values bind to the table's columns by position, so their order must follow the sickinst
		// column order; the row starts pending with 'N', and port is bound as a number.
		update("insert into sickinst values(?, ?, ?, ?, ?, ?, ?, ?)", date, time, sbs, instance, ip, port, desc, "N");
	}

	public void deleteSickInstance(String sbs, String instance) throws Exception {
		update("delete from sickinst where subsystem = ? and instance = ?", sbs, instance);
	}

	public void updateDSPCStatus(String date, String time, String sbs, String instance, String status) throws Exception {
		// The bind order differs from the argument order: status goes third, before the two key
		// columns.
		update("update dspcinst set statusdate = ?, statustime = ?, status = ? where subsystem = ? and instance = ?", date, time, status, sbs, instance);
	}

	public ArrayList<Instance> getRun3rdParty() throws Exception {
		ArrayList<Instance> list = new ArrayList<Instance>();
		for (String[] r : select(false, "select instance, ip, port from thirdparty")) {
			// thirdparty rows have no subsystem, so the Instance gets null there.
			list.add(new Instance(null, r[0], r[1], r[2]));
		}
		return list;
	}

	public void update3rdPartyStatus(String date, String time, String instance, String status) throws Exception {
		update("update thirdparty set statusdate = ?, statustime = ?, status = ? where instance = ?", date, time, status, instance);
	}

	/**
	 * The day's rows of a log table written by this program (ev or er), the column names first.
	 */
	public ArrayList<String[]> getLog(String table, int date) throws Exception {
		// The table name is part of the SQL text, and the date is bound as the only parameter;
		// rows come ordered by logtime, then logmsec.
		return select(true, "select * from " + table + " where logdate = ? order by logtime, logmsec", date);
	}

	private Connection getConnection() throws Exception {
		// A connection found closed is replaced on the next statement instead of failing.
		if (conn == null || conn.isClosed()) {
			conn = jdbc.getConnection("default");
		}
		return conn;
	}

	private void update(String sql, Object... params) throws Exception {
		// try-with-resources closes the statement after each call, while the connection stays open
		// for the next one.
		try (PreparedStatement stmt = prepare(sql, params)) {
			stmt.executeUpdate();
		}
	}

	/**
	 * Every value comes back as text; SQL NULL as null.
	 */
	private ArrayList<String[]> select(boolean names, String sql, Object... params) throws Exception {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			// The column count sizes every row, so three columns give three-element arrays for the
			// label row and for each data row.
			String[] row = new String[meta.getColumnCount()];
			if (names) {
				for (int i = 0; i < row.length; i++) row[i] = meta.getColumnLabel(i + 1);
				rows.add(row);
			}
			while (rs.next()) {
				// A new array per row is needed because the list keeps references; filling one
				// array would leave every entry holding the last row.
				row = new String[row.length];
				for (int i = 0; i < row.length; i++) row[i] = rs.getString(i + 1);
				rows.add(row);
			}
		}
		return rows;
	}

	private PreparedStatement prepare(String sql, Object... params) throws Exception {
		PreparedStatement stmt = getConnection().prepareStatement(sql);
		// Parameters bind in the order given, starting at index 1, and their count must match the
		// placeholders.
		for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
		return stmt;
	}
}
