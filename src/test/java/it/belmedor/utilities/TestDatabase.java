/*
 * Gives tests a small JDBC helper for the local server as the test user, plus a way to send all
 * log4j output into a string that tests search. Connections name no default database, so
 * statements qualify tables as database.table.
 */
package it.belmedor.utilities;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/**
 * The local server as the test user that .ci/run creates, and the log captured during a test.
 */
public class TestDatabase {
    public static final String USER = "xtro";
    public static final String PASSWORD = "xtpass";

    // The first column of each row that the SQL returns, or the update count.
    public static List<String> sql(String sql, Object... values) throws SQLException {
        // Each call opens and closes its own connection, so nothing carries over between calls,
        // not even a USE.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost/", USER, PASSWORD);
                PreparedStatement st = c.prepareStatement(sql)) {
            // JDBC parameters count from 1, so values[0] binds to the first ?.
            for (int i = 0; i < values.length; i++)
                st.setObject(i + 1, values[i]);
            List<String> column = new ArrayList<>();
            // A statement with no result set, such as DDL or an INSERT, gives an empty list.
            if (!st.execute())
                return column;
            try (ResultSet rs = st.getResultSet()) {
                // A NULL in the first column adds a null element.
                while (rs.next())
                    column.add(rs.getString(1));
            }
            return column;
        }
    }

    public static boolean exists(String database) throws SQLException {
        return !sql("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?", database).isEmpty();
    }

    public static StringWriter captureLog() {
        StringWriter log = new StringWriter();
        // Removing the earlier appenders starts each capture empty; a later call stops an earlier
        // writer from receiving anything.
        Logger.getRootLogger().removeAllAppenders();
        // SimpleLayout writes each event as LEVEL - message followed by a newline, which the
        // tests' contains checks match against.
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
        return log;
    }
}
