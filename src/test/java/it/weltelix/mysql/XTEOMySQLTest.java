/*
 * Drives XTEOMySQL's startup as a host would, against the local server. Each test adds an XTCms
 * model for a test database and creates an application on a temporary resources folder, where it
 * may first write EOModel-Configuration JSON files. It then calls finishInitialization and checks
 * the databases, version rows, connection dictionary and captured log. The default model group,
 * the last created application and the one principal instance are shared across tests. For that
 * reason host replaces the model and application each time, and clear removes the properties and
 * databases afterwards.
 */
package it.weltelix.mysql;

import static it.belmedor.utilities.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import er.extensions.ERXFrameworkPrincipal;
import er.extensions.appserver.ERXApplication;
import it.belmedor.xtro._private.XTDBUpdate;

class XTEOMySQLTest {
    /**
     * The driver class that the principal puts in place of com.mysql.jdbc.Driver, as the
     * assertions expect.
     */
    static final String V8 = "com.mysql.cj.jdbc.Driver";

    /**
     * JUnit makes a fresh folder for each test, so configuration files written by one test never
     * reach another.
     */
    @TempDir
    File resources;

    /**
     * JUnit builds a new instance for each test method, so each test captures its own log.
     */
    StringWriter log = captureLog();

    // Does the host's part: loads the XTCms model on the database and creates the application.
    EOModel host(String database, String username, String password) {
        // Naming __XTDBVERS as an entity makes this model the one whose connection saves version
        // rows.
        EOModel model = new EOModel("XTCms", new NSDictionary<>(Map.of("driver", "com.mysql.jdbc.Driver",
                "URL", "jdbc:mysql://localhost/" + database, "username", username, "password", password)), "__XTDBVERS");
        // Replaces any XTCms model added by an earlier test or an earlier call in the same test.
        EOModelGroup.defaultGroup().addModel(model);
        // The new application becomes the current one, so configuration files are looked up in
        // this test's folder.
        new ERXApplication(resources);
        return model;
    }

    void configure(String fileName, String json) throws Exception {
        Files.writeString(new File(resources, fileName).toPath(), json);
    }

    @AfterEach
    void clear() throws Exception {
        System.clearProperty("er.extensions.ERXApplication.developmentMode");
        System.clearProperty("XT.WAR_DEPLOYMENT");
        for (String database : List.of("xt_create", "xt_conf", "xt_dev", "xt_plain", "xt_old", "xt_war", "xt_nodriver"))
            sql("DROP DATABASE IF EXISTS " + database);
    }

    @Test
    void createsMissingDatabaseOnce() throws Exception {
        EOModel model = host("xt_create", USER, PASSWORD);
        // Both lookups must give the one registered instance, or state set through one would be
        // missing from the other.
        assertSame(XTEOMySQL.sharedInstance(), ERXFrameworkPrincipal.sharedInstance(XTEOMySQL.class));
        XTEOMySQL.sharedInstance().finishInitialization();
        // A row of 311 with a date shows that creation recorded DB_VERS with theDate set.
        assertEquals(List.of("311"), sql("SELECT theVers FROM xt_create.__XTDBVERS WHERE theDate IS NOT NULL"));
        assertEquals(V8, model.connectionDictionary().objectForKey("driver"));
        assertTrue(((String) model.connectionDictionary().objectForKey("URL"))
                .startsWith("jdbc:mysql://localhost/xt_create?useJDBCCompliantTimezoneShift=true&"));

        // The second call finds the database already there and must not add another version row.
        XTEOMySQL.sharedInstance().finishInitialization();
        assertEquals(1, sql("SELECT theVers FROM xt_create.__XTDBVERS").size());
    }

    @Test
    void modelWithoutDriverStillStarts() throws Exception {
        EOModel model = host("xt_nodriver", USER, PASSWORD);
        NSMutableDictionary<String, Object> dict = model.connectionDictionary().mutableClone();
        dict.removeObjectForKey("driver");
        model.setConnectionDictionary(dict);
        XTEOMySQL.sharedInstance().finishInitialization();
        assertTrue(exists("xt_nodriver"));
        // A model with no driver gets none added, yet its database is still created.
        assertNull(model.connectionDictionary().objectForKey("driver"));
    }

    @Test
    void urlAddsV8ParametersOnce() {
        XTEOMySQL principal = XTEOMySQL.sharedInstance();
        // For this driver, the parameters are appended after ? when the URL has none, and after &
        // when it already has a query, as in ?a=b&...
        assertTrue(principal.url(V8, "jdbc:mysql://h/db").startsWith("jdbc:mysql://h/db?useJDBCCompliantTimezoneShift=true&"));
        assertTrue(principal.url(V8, "jdbc:mysql://h/db?a=b").startsWith("jdbc:mysql://h/db?a=b&useJDBCCompliantTimezoneShift=true&"));
        // A URL that already sets sendFractionalSeconds is returned unchanged.
        assertEquals("jdbc:mysql://h/db?sendFractionalSeconds=false", principal.url(V8, "jdbc:mysql://h/db?sendFractionalSeconds=false"));
        // Any other driver, or none, leaves the URL as given.
        assertEquals("jdbc:mysql://h/db", principal.url("org.mariadb.jdbc.Driver", "jdbc:mysql://h/db"));
        assertEquals("jdbc:mysql://h/db", principal.url(null, "jdbc:mysql://h/db"));
    }

    @Test
    void configurationOverridesModel() throws Exception {
        // The first entry names a model that is not loaded, so xt_war must never be created from
        // it. The second overrides the XTCms credentials and URL.
        configure("EOModel-Configuration.json", "[{\"modelName\": \"NoSuchModel\", \"URL\": \"jdbc:mysql://localhost/xt_war\"},"
                + "{\"modelName\": \"XTCms\", \"username\": \"" + USER + "\", \"password\": \"" + PASSWORD + "\","
                + " \"URL\": \"jdbc:mysql://localhost/xt_conf\", \"driver\": \"com.mysql.jdbc.Driver\"}]");
        // The model's own credentials are wrong, so a successful creation proves the configuration
        // values were used.
        EOModel model = host("xt_create", "nobody", "initial-secret");
        XTEOMySQL.sharedInstance().finishInitialization();
        assertEquals(List.of("311"), sql("SELECT theVers FROM xt_conf.__XTDBVERS"));
        assertEquals(V8, model.connectionDictionary().objectForKey("driver"));
        assertFalse(exists("xt_create") || exists("xt_war"));
        // Neither the configured nor the model's password may reach the log.
        assertFalse(log.toString().contains(PASSWORD) || log.toString().contains("initial-secret"), log.toString());
    }

    @Test
    void devConfigurationWinsInDevelopmentModeOnly() throws Exception {
        configure("EOModel-Configuration-dev.json", "[{\"modelName\": \"XTCms\", \"URL\": \"jdbc:mysql://localhost/xt_dev\"}]");
        configure("EOModel-Configuration.json", "[{\"modelName\": \"XTCms\", \"URL\": \"jdbc:mysql://localhost/xt_plain\"}]");
        host("xt_create", USER, PASSWORD);
        // Outside development mode only EOModel-Configuration.json applies, so xt_plain is
        // created.
        XTEOMySQL.sharedInstance().finishInitialization();
        assertTrue(exists("xt_plain") && !exists("xt_dev"));

        System.setProperty("er.extensions.ERXApplication.developmentMode", "true");
        // Adding the model again restores the xt_create URL, and calling finishInitialization
        // again reapplies configuration, now picking the -dev file.
        host("xt_create", USER, PASSWORD);
        XTEOMySQL.sharedInstance().finishInitialization();
        assertTrue(exists("xt_dev"));
    }

    @Test
    void checkDBVersLogsOlderVersion() throws Exception {
        sql("CREATE DATABASE xt_old");
        sql("CREATE TABLE xt_old.__XTDBVERS (theVers INT, theDate DATETIME)");
        // 300 is below DB_VERS, so the check must log at ERROR level.
        sql("INSERT INTO xt_old.__XTDBVERS VALUES (?, NOW())", 300);
        host("xt_old", USER, PASSWORD);
        XTDBUpdate.checkDBVers();
        assertTrue(log.toString().contains("ERROR - DB version 300 is older than 311"), log.toString());
    }

    @Test
    void warDeploymentSkipsCreation() throws Exception {
        System.setProperty("XT.WAR_DEPLOYMENT", "true");
        host("xt_war", USER, PASSWORD);
        XTEOMySQL.sharedInstance().finishInitialization();
        assertFalse(exists("xt_war"));
        // Besides creating no database, the principal must not log a finished version check.
        assertFalse(log.toString().contains("checkDBVers done"), log.toString());
    }
}
