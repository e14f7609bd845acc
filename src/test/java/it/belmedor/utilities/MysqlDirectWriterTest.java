/*
 * Runs MysqlDirectWriter against the local server as the test user. Through the captured log4j
 * output, it checks that SQL written to the writer is executed and that the client's output lines
 * come back as mysql stdOut: and mysql stdErr: messages. The tests also cover reopening with
 * stored credentials, passwords that contain a quote or are empty, and the exit codes of the
 * static exec helper. Databases and users a test creates are dropped in a finally block.
 */
package it.belmedor.utilities;

import static it.belmedor.utilities.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class MysqlDirectWriterTest {

    @Test
    void writesSqlAndRelaysOutput() throws Exception {
        // Called before the writer logs anything, because it replaces the root logger's appenders.
        StringWriter log = captureLog();
        MysqlDirectWriter writer = new MysqlDirectWriter();
        writer.open(USER, PASSWORD, "");
        // Dropping first lets a database left behind by an earlier failed run be recreated empty.
        // The USE sent here must still hold for the later commands in the same client session.
        writer.doCommand("DROP DATABASE IF EXISTS mdw_rows; CREATE DATABASE mdw_rows; USE mdw_rows;");
        writer.doCommand("CREATE TABLE t (v INT); INSERT INTO t VALUES (1), (2);");
        writer.doCommand("SELECT SUM(v) AS total FROM t;");
        // Fails on purpose with a missing table. Because the later big SELECT is still relayed,
        // the session evidently keeps running after an error.
        writer.doCommand("SELECT * FROM nosuchtable;");
        // One 100000-character output line checks that long output is relayed whole.
        writer.doCommand("SELECT REPEAT('x', 100000) AS big;");
        // Runs close in another thread and fails after 30 seconds, so a close stuck waiting on the
        // client fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), writer::close);
        try {
            assertEquals(2, sql("SELECT v FROM mdw_rows.t").size());
            assertTrue(log.toString().contains("mysql stdOut: " + "x".repeat(100000)), "big output relayed");
            // SimpleLayout puts LEVEL - before each message, so the header total and the sum 1 + 2
            // = 3 must come out as consecutive INFO lines.
            assertTrue(log.toString().contains("mysql stdOut: total\nINFO - mysql stdOut: 3\n"), log.toString());
            // 1146 is MySQL's error number for a table that does not exist.
            assertTrue(log.toString().contains("mysql stdErr: ERROR 1146"), log.toString());
        } finally {
            sql("DROP DATABASE mdw_rows");
        }
    }

    @Test
    void reopensWithStoredCredentials() throws Exception {
        sql("CREATE OR REPLACE DATABASE mdw_reopen");
        sql("CREATE TABLE mdw_reopen.t (v INT)");
        StringWriter log = captureLog();
        MysqlDirectWriter writer = new MysqlDirectWriter();
        try {
            writer.open(USER, PASSWORD, "mdw_reopen");
            // A second open while one is open is refused, so the wrong credentials are never
            // stored; the inserts below succeed only with the first ones.
            assertThrows(IllegalStateException.class, () -> writer.open("nobody", "wrong", "mysql"));
            // Reuses the user, password and database given to open, so the unqualified INSERT
            // lands in mdw_reopen.t.
            writer.closeAndReopen();
            writer.doCommand("INSERT INTO t VALUES (1);");
            writer.close();
            // open with no arguments also reuses the stored credentials, which gives the second of
            // the two expected rows.
            writer.open();
            writer.doCommand("INSERT INTO t VALUES (2);");
            writer.close();
            assertEquals(2, sql("SELECT v FROM mdw_reopen.t").size(), log.toString());
        } finally {
            sql("DROP DATABASE mdw_reopen");
        }
    }

    @Test
    void passesQuotedAndEmptyPasswords() throws Exception {
        // The server hashes it's through a bound parameter, so the quote needs no escaping here;
        // IDENTIFIED BY PASSWORD then takes that hash.
        String hash = sql("SELECT PASSWORD(?)", "it's").get(0);
        sql("CREATE OR REPLACE USER 'xtro_quote'@'%' IDENTIFIED BY PASSWORD '" + hash + "'");
        sql("CREATE OR REPLACE USER 'xtro_empty'@'%'");
        StringWriter log = captureLog();
        try {
            MysqlDirectWriter writer = new MysqlDirectWriter();
            // The writer must hand the apostrophe to the client unchanged, or the login fails.
            writer.open("xtro_quote", "it's", "");
            writer.doCommand("SELECT CURRENT_USER();");
            writer.close();
            writer.open("xtro_empty", "", "");
            writer.doCommand("SELECT CURRENT_USER();");
            // The timeout also catches a client left waiting for a password that was never
            // supplied.
            assertTimeoutPreemptively(Duration.ofSeconds(30), writer::close);
            // CURRENT_USER() gives the matched account as user@host, here with the host pattern %.
            assertTrue(log.toString().contains("mysql stdOut: xtro_quote@%"), log.toString());
            assertTrue(log.toString().contains("mysql stdOut: xtro_empty@%"), log.toString());
        } finally {
            sql("DROP USER 'xtro_quote'@'%', 'xtro_empty'@'%'");
        }
    }

    @Test
    void execReturnsExitCode() {
        assertEquals(3, MysqlDirectWriter.exec(new String[] {"/bin/bash", "-c", "exit 3"}));
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> MysqlDirectWriter.exec(new String[] {"/bin/bash", "-c", "seq 1 100000; seq 1 100000 >&2"})));
        // A program that cannot be started gives -1 instead of an exception.
        assertEquals(-1, MysqlDirectWriter.exec(new String[] {"/nonexistent/program"}));
    }
}
