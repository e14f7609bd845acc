/*
 * Starts XTEOMySQL the way a host application would. It registers an XTCms model that points at a
 * local MySQL database, creates the application, and then calls finishInitialization by hand.
 * Model and application come first because initialization works on that model's connection
 * dictionary.
 */
package example;

import java.io.File;

import org.apache.log4j.BasicConfigurator;

import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSDictionary;

import er.extensions.appserver.ERXApplication;
import it.weltelix.mysql.XTEOMySQL;

/**
 * Plays the WebObjects host: loads the XTCms model, creates the application on example/Resources,
 * and starts XTEOMySQL.
 */
public class XTEOMySQLExample {

    public static void main(String[] args) {
        BasicConfigurator.configure();
        // The last argument, __XTDBVERS, lists the entity this model maps, so version rows are
        // saved over this model's connection.
        EOModelGroup.defaultGroup().addModel(new EOModel("XTCms", new NSDictionary<>(java.util.Map.of(
                "driver", "com.mysql.jdbc.Driver",
                "URL", "jdbc:mysql://localhost/XTCms",
                "username", "xtro",
                "password", "xtpass")), "__XTDBVERS"));
        new ERXApplication(new File("example/Resources"));
        XTEOMySQL.sharedInstance().finishInitialization();
    }
}
