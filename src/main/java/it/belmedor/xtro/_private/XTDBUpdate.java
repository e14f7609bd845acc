/*
 * Both public methods take the connection dictionary of the model named by XT.DEFAULT.MODEL_NAME,
 * which is XTCms when unset. createDB feeds the bundled XTCms.sql schema to the mysql client
 * through MysqlDirectWriter. checkDBVers reads the highest recorded version over plain JDBC and
 * only logs the result.
 */
package it.belmedor.xtro._private;

import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSDictionary;

import it.belmedor.utilities.MysqlDirectWriter;
import it.belmedor.xtro.utilities.XtroProperties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Creates the database of the default model and checks its version.
 */
public class XTDBUpdate {
    private static Logger log = Logger.getLogger(XTDBUpdate.class);

    // The version that a created database starts at.
    public static final int DB_VERS = 311;

    /**
     * modelNamed returns null for a name that was never added to the default group, and the call
     * then throws NullPointerException.
     */
    static NSDictionary<String, Object> connectionDictionary() {
        String modelName = XtroProperties.stringForKeyWithDefault("XT.DEFAULT.MODEL_NAME", "XTCms");
        return EOModelGroup.defaultGroup().modelNamed(modelName).connectionDictionary();
    }

    // jdbc:mysql://host:port/name?parameters gives name.
    static String databaseName(String url) {
        return url.replaceFirst("^[^/]*//[^/]*/", "").replaceFirst("\\?.*", "");
    }

    /**
     * Creates the database named in the model's URL and its tables, through the mysql client.
     */
    public static void createDB() throws IOException {
        NSDictionary<String, Object> dict = connectionDictionary();
        String dbname = databaseName((String) dict.objectForKey("URL"));
        String schema;
        // The name is resolved relative to this class's package, so the file must sit beside it as
        // it/belmedor/xtro/_private/XTCms.sql; a missing resource gives null and a
        // NullPointerException on the next line.
        try (InputStream in = XTDBUpdate.class.getResourceAsStream("XTCms.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        MysqlDirectWriter writer = new MysqlDirectWriter();
        // The empty third argument opens the client with no default database, since the one named
        // in the URL does not exist yet.
        writer.open((String) dict.objectForKey("username"), (String) dict.objectForKey("password"), "");
        writer.doCommand("CREATE DATABASE `" + dbname + "`;");
        // USE follows CREATE so that the schema's tables are made inside the new database.
        writer.doCommand("USE `" + dbname + "`;");
        writer.doCommand(schema);
        writer.close();
    }

    /**
     * Logs the database's newest version, and an error when it is older than DB_VERS.
     */
    public static void checkDBVers() {
        NSDictionary<String, Object> dict = connectionDictionary();
        try (Connection connection = DriverManager.getConnection((String) dict.objectForKey("URL"),
                (String) dict.objectForKey("username"), (String) dict.objectForKey("password"));
                ResultSet rs = connection.createStatement().executeQuery("SELECT MAX(theVers) FROM __XTDBVERS")) {
            // MAX over an empty table still yields one row holding NULL, which getInt reads as 0,
            // so an empty table is reported as older than DB_VERS.
            rs.next();
            int vers = rs.getInt(1);
            log.info("DB version: " + vers);
            // With a stored maximum of 300, this logs DB version 300 is older than 311.
            if (vers < DB_VERS)
                log.error("DB version " + vers + " is older than " + DB_VERS);
        } catch (SQLException e) {
            // A missing table or a refused connection ends up here and is only logged, so startup
            // carries on.
            log.error("DB version check failed", e);
        }
    }
}
