-- Plainest schema for the H2 stand-in database; run on every connect, so each statement may run again.

-- Written by this program: events and errors, in the column order of the logger services' INSERTs.
CREATE TABLE IF NOT EXISTS ev (logdate INT, logtime INT, logmsec INT, loglevel VARCHAR(5), logtext VARCHAR(1024), instance VARCHAR(32));
CREATE TABLE IF NOT EXISTS er (logdate INT, logtime INT, logmsec INT, thread VARCHAR(256), message CLOB, stacktrace CLOB, reference VARCHAR(64), instance VARCHAR(32));

-- Read by the alert service; a row is pending while processed is 'N' and marked 'Y' once reported.
CREATE TABLE IF NOT EXISTS joblog (entrydate VARCHAR(10), entrytime VARCHAR(8), subsystem VARCHAR(10), jobname VARCHAR(10), jobuser VARCHAR(10), jobnumber VARCHAR(6),
  msgdate VARCHAR(10), msgtime VARCHAR(8), msgid VARCHAR(7), severity VARCHAR(2), program VARCHAR(10), module VARCHAR(10), procedure VARCHAR(256),
  msglib VARCHAR(10), replystatus VARCHAR(1), msgl1 VARCHAR(1024) DEFAULT '' NOT NULL, processed CHAR(1) DEFAULT 'N' NOT NULL);
-- Status MSGW lists the job as waiting on a message; any other status as a monitored job.
CREATE TABLE IF NOT EXISTS job (entrydate VARCHAR(10), entrytime VARCHAR(8), jobname VARCHAR(10), jobuser VARCHAR(10), jobnumber VARCHAR(6),
  subsystem VARCHAR(10), status VARCHAR(4), processed CHAR(1) DEFAULT 'N' NOT NULL);
CREATE TABLE IF NOT EXISTS stckmsg (entrydate VARCHAR(10), entrytime VARCHAR(8), msgdate VARCHAR(10), msgtime VARCHAR(8), subsystem VARCHAR(10),
  jobname VARCHAR(10), jobuser VARCHAR(10), jobnumber VARCHAR(6), pgmname VARCHAR(10), pgmlib VARCHAR(10), stmtid VARCHAR(10),
  procedure VARCHAR(256) DEFAULT '' NOT NULL, msgcount VARCHAR(10), processed CHAR(1) DEFAULT 'N' NOT NULL);
CREATE TABLE IF NOT EXISTS dtaq (entrydate VARCHAR(10), entrytime VARCHAR(8), libname VARCHAR(10), dtaqname VARCHAR(10), nummsg INT, msglimit INT,
  processed CHAR(1) DEFAULT 'N' NOT NULL);
-- Written by the DSPC availability check while an instance does not answer 200.
CREATE TABLE IF NOT EXISTS sickinst (entrydate VARCHAR(10), entrytime VARCHAR(8), subsystem VARCHAR(10), instance VARCHAR(32), ip VARCHAR(256), port INT,
  description VARCHAR(1024), processed CHAR(1) DEFAULT 'N' NOT NULL);

-- Checked by the availability services, which record the status of each row.
CREATE TABLE IF NOT EXISTS dspcinst (subsystem VARCHAR(10), instance VARCHAR(32), ip VARCHAR(256), port INT, statusdate VARCHAR(8), statustime VARCHAR(6), status VARCHAR(1024));
CREATE TABLE IF NOT EXISTS thirdparty (instance VARCHAR(32), ip VARCHAR(256), port INT, statusdate VARCHAR(8), statustime VARCHAR(6), status VARCHAR(1024));

-- Operators to alert; a blank email or phone skips that channel.
CREATE TABLE IF NOT EXISTS oprcontact (name VARCHAR(64), email VARCHAR(256) DEFAULT '' NOT NULL, phone VARCHAR(32) DEFAULT '' NOT NULL);

-- The IBM i catalog view holding system values, with the serial number the alert emails name.
CREATE SCHEMA IF NOT EXISTS qsys2;
CREATE TABLE IF NOT EXISTS qsys2.system_value_info (system_value_name VARCHAR(10) PRIMARY KEY, current_numeric_value BIGINT, current_character_value VARCHAR(1280));
MERGE INTO qsys2.system_value_info KEY (system_value_name) VALUES ('QSRLNBR', NULL, '10A1B2C');
