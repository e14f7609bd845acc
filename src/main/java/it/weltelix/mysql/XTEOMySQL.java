/*
 * Prepares the database connection for the framework's EOModels at startup. finishInitialization
 * picks the first MySQL or MariaDB JDBC driver class that can be loaded and adjusts the default
 * model's URL and driver. It then hands that driver to dbinit, which overrides connection settings
 * per model from an EOModel-Configuration JSON resource. Unless the application runs as a WAR
 * outside development mode, dbinit opens a channel on the default model and, if that fails,
 * creates the database and records its initial version, after which the schema version is checked.
 * The model name and the servletContainer flag are fields that finishInitialization sets before
 * dbinit reads them, so that order must hold.
 */
package it.weltelix.mysql;

import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import er.extensions.ERXExtensions;
import er.extensions.ERXFrameworkPrincipal;
import er.extensions.appserver.ERXApplication;
import er.extensions.eof.ERXDatabase;
import er.extensions.eof.ERXDatabaseContext;
import er.extensions.eof.ERXEC;
import er.extensions.foundation.ERXStringUtilities;

import it.belmedor.xtro.Xtro;
import it.belmedor.xtro.__XTDBVERS;
import it.belmedor.xtro._private.XTDBUpdate;
import it.belmedor.xtro.utilities.XtroProperties;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class XTEOMySQL extends ERXFrameworkPrincipal {
    
    protected static XTEOMySQL sharedInstance;

    /**
     * The inherited sharedInstance(Class) lookup runs only on the first call, and its result is
     * cached in the static field for later calls.
     */
    public static XTEOMySQL sharedInstance() {
        if (sharedInstance == null)
            sharedInstance = (XTEOMySQL) sharedInstance(XTEOMySQL.class);
        return sharedInstance;
    }
    
    private String modelName;
    
    public void finishInitialization() {

        // Kept in a field because dbinit later uses it to choose the model whose connection is
        // tested.
        modelName = XtroProperties.stringForKeyWithDefault("XT.DEFAULT.MODEL_NAME", "XTCms");
        
        // Detection runs before any dictionary is touched, so a null result leaves the model's own
        // driver in place both here and in dbinit.
        String mysqlDriver = checkMysqlConnector(modelName);
        
        EOModel model = EOModelGroup.defaultGroup().modelNamed(modelName);
        NSDictionary<String, Object> dict = model.connectionDictionary();
        // Edits go to a mutable clone, and the model only sees them through
        // setConnectionDictionary below.
        NSMutableDictionary<String, Object> connDict = dict.mutableClone();
        
        log.debug(withoutPassword(connDict));

        String connDriver = (String) dict.objectForKey("driver");
        String url = (String) dict.objectForKey("URL");
        url = url(mysqlDriver, url);
        connDict.setObjectForKey(url, "URL");
        
        // The driver is swapped, and the dictionary written back, only when such a driver was found
        // and the model already names a MySQL or MariaDB driver. The URL change made above is kept
        // only in that case.
        if(mysqlDriver != null && connDriver != null && (connDriver.startsWith("com.mysql.") || connDriver.startsWith("org.mariadb."))) {
            connDict.setObjectForKey(mysqlDriver, "driver");
            model.setConnectionDictionary(connDict);
        }
        
        
        // True only for a WAR deployment outside development mode; then dbinit skips the
        // connection test and database creation, and the version check below is skipped too.
        servletContainer = XtroProperties.warDeployment() && !((ERXApplication) ERXApplication.application()).isDevelopmentMode();
        
        // Runs after servletContainer is set, because dbinit reads it.
        dbinit(mysqlDriver);
        log.debug("XTEOMySQL dbinit done");
        
        
        if (!servletContainer) {
            XTDBUpdate.checkDBVers();
            log.info("XTDBUpdate.checkDBVers done");
        }
        
    }
    
    
    // Copy of a connection dictionary without the password, for logging.
    static NSDictionary<String, Object> withoutPassword(NSDictionary<String, Object> dict) {
        NSMutableDictionary<String, Object> copy = dict.mutableClone();
        copy.removeObjectForKey("password");
        return copy;
    }
    
    
    // The MySQL 8 driver needs extra connection parameters appended to the URL.
    String url(String driver, String url) {
        try {
            if(!"com.mysql.cj.jdbc.Driver".equals(driver)) {
                return url;
            }
            
            log.debug("Mysql Driver: v8 - NEED sendFractionalSeconds = false");
            // The parameters start the query string with '?' when the URL has none, and are
            // appended with '&' otherwise. When sendFractionalSeconds is already present, nothing
            // is added, so existing settings are not duplicated.
            if(url.indexOf("sendFractionalSeconds") == -1) {
                url += (url.indexOf('?') == -1 ? "?" : "&") + "useJDBCCompliantTimezoneShift=true" + 
                    "&useLegacyDatetimeCode=false" + 
                    "&sendFractionalSeconds=false" +
                    "&serverTimezone=Europe/Rome";
            } else {
                log.warn(url + " contains sendFractionalSeconds");
            }
                
            return url;
        } finally {
            log.debug(url);
        }
    }
    
    
    /**
     * Tries the MySQL 8, MySQL 5 and MariaDB driver classes in that order and returns the name of
     * the first one that loads, or null when none is on the classpath; with only the v5 connector
     * present, the first lookup fails and "com.mysql.jdbc.Driver" is returned.
     */
    String checkMysqlConnector(String eoModelName) {
        String driverClass;
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            driverClass = "com.mysql.cj.jdbc.Driver";
            log.info("Mysql Driver: v8");
        } catch(ClassNotFoundException e) {

            try {
                Class.forName("com.mysql.jdbc.Driver");
                driverClass = "com.mysql.jdbc.Driver";
                log.info("Mysql Driver: v5");
            } catch(ClassNotFoundException e1) {

                try {
                    Class.forName("org.mariadb.jdbc.Driver");
                    driverClass = "org.mariadb.jdbc.Driver";
                    log.info("MariaDB Driver");
                } catch(ClassNotFoundException e2)
                {
                    return null;
                }
            }
        }
        
        return driverClass;
    }
    
    
    private boolean servletContainer = false;

    /**
     * Lists the framework principal classes this framework declares as required: ERXExtensions and
     * Xtro.
     */
    public static final Class<? extends ERXFrameworkPrincipal> REQUIRES[] = new Class[] { ERXExtensions.class , Xtro.class};

    static
    {
        // Registers this class as a framework principal as soon as the class is loaded.
        setUpFrameworkPrincipalClass(XTEOMySQL.class);        
    }

    
    
    private static final String eomodelConfigurationFileName = "EOModel-Configuration";
    
    protected void dbinit(String mysqlDriverClass) {

        boolean useEOModelConfigurationJSON = false;
        
        try {
            URL configurationURL = null;
            // In development mode the -dev.json resource is preferred, and the plain .json one is
            // used only when the -dev.json resource is missing.
            if(ERXApplication.isDevelopmentModeSafe()) {
                configurationURL = WOApplication.application().resourceManager().pathURLForResourceNamed(eomodelConfigurationFileName + "-dev.json", null, null);
                if (configurationURL == null)
                    log.warn("no " + eomodelConfigurationFileName + "-dev.json found");
            }
            if(configurationURL == null)
                configurationURL = WOApplication.application().resourceManager().pathURLForResourceNamed(eomodelConfigurationFileName + ".json", null, null);
            
            if (configurationURL != null) {
                String json = ERXStringUtilities.stringFromURL(configurationURL);
                JSONArray models = new JSONArray(json);

                useEOModelConfigurationJSON = true;

                // Parsed a second time so that removing passwords for the log leaves the entries
                // applied below untouched.
                JSONArray masked = new JSONArray(json);
                for (int j = 0; j < masked.length(); j++) {
                    JSONObject maskedModel = masked.optJSONObject(j);
                    if (maskedModel != null)
                        maskedModel.remove("password");
                }
                log.info("Configuration found:\n" + masked.toString(1));
                for (int i = 0; i < models.length(); i++) {
                    JSONObject model = models.getJSONObject(i);
                    // Entries without a modelName are skipped without a warning.
                    if (model.has("modelName")) {

                        // This local name shadows the field, which still names the model tested
                        // after the loop.
                        String modelName = model.getString("modelName");

                        // An entry with an unknown modelName is skipped, and the next ones are applied.
                        EOModel eomodel = EOModelGroup.defaultGroup().modelNamed(modelName);
                        if (eomodel == null) {
                            log.warn("no model named " + modelName);
                            continue;
                        }
                        NSMutableDictionary<String, Object> connectionDictionary = eomodel.connectionDictionary().mutableClone();

                        log.info("connectionDictionary " + withoutPassword(connectionDictionary));

                        // Each key present in the entry overwrites the model's value, and absent
                        // keys keep what the model already had.
                        if (model.has("username")) {
                            connectionDictionary.setObjectForKey(model.getString("username"), "username");
                        }
                        if (model.has("password")) {
                            connectionDictionary.setObjectForKey(model.getString("password"), "password");
                        }
                        if (model.has("URL")) {
                            String url = model.getString("URL");
                            // The JSON URL gets the same MySQL 8 parameters as the default model's
                            // URL.
                            url = url(mysqlDriverClass, url);
                            connectionDictionary.setObjectForKey(url, "URL");
                        }
                        // When the entry names a com.mysql. driver and one was detected, the
                        // detected one wins: an entry with "com.mysql.jdbc.Driver" on a classpath
                        // holding the v8 connector ends up with "com.mysql.cj.jdbc.Driver". A
                        // MariaDB driver named in the entry is kept as given.
                        if (model.has("driver")) {
                            String driver = model.getString("driver");
                            // force driver :
                            if (mysqlDriverClass != null && driver.startsWith("com.mysql."))
                                driver = mysqlDriverClass;
                            connectionDictionary.setObjectForKey(driver, "driver");
                        } else if (mysqlDriverClass != null) {
                            // Without a driver in the entry, a model driver starting with
                            // com.mysql. is still replaced by the detected one.
                            String connDriver = (String)connectionDictionary.objectForKey("driver");
                            if (connDriver != null && connDriver.startsWith("com.mysql."))
                                connectionDictionary.setObjectForKey(mysqlDriverClass, "driver");
                        }
                        if (model.has("plugin")) {
                            connectionDictionary.setObjectForKey(model.getString("plugin"), "plugin");
                        }
                        // Written back as an immutable clone, one model at a time inside the loop,
                        // so models handled before a later exception keep their new settings.
                        eomodel.setConnectionDictionary(connectionDictionary.immutableClone());
                        log.info("JDBC " + modelName + " connectionDictionary: " + withoutPassword(eomodel.connectionDictionary()));
                    }
                }

            } else {
                log.warn("no " + eomodelConfigurationFileName + ".json found");
            }

        } catch (Exception e) {
            // An exception stops the remaining entries but not the connection test below, which
            // then runs with whatever settings are already in place.
            log.warn(eomodelConfigurationFileName + ".json could not be read or applied");
            e.printStackTrace();
        }

        
        
        // Uses the modelName field from finishInitialization, not the name from the last JSON
        // entry.
        EOModel eomodel = EOModelGroup.defaultGroup().modelNamed(modelName);
        
        // codice del database per generare il datascource :
        if (!servletContainer) {
            ERXDatabase database = new ERXDatabase(eomodel);
            database.snapshots();
            
            try {
                ERXDatabaseContext context = new ERXDatabaseContext(database);
                // Any exception while getting a channel is taken as a missing database, which
                // leads to its creation below.
                context.availableChannel();
            } catch (Exception ex) {
                ex.printStackTrace();
                
                log.warn("creating XTCms database");
                
                try
                {
                    
                    log.warn("XTDBUpdate.createDB pre");
                    
                    XTDBUpdate.createDB();
                    log.warn("XTDBUpdate.createDB done");

                    
                    // INSERT INITIAL VERSION
                    __XTDBVERS dbv = __XTDBVERS.create__XTDBVERS(ERXEC.newEditingContext(), XTDBUpdate.DB_VERS);
                    // The new row records the current time and XTDBUpdate.DB_VERS as the version
                    // just created.
                    dbv.setTheDate(new NSTimestamp());
                    dbv.setTheVers(XTDBUpdate.DB_VERS);
                    // The editing context was created only for this insert, so it is disposed
                    // right after the save.
                    dbv.editingContext().saveChanges();
                    dbv.editingContext().dispose();
                    dbv = null;
                } catch (Exception e2) {
                    // A failure to create the database or store the version is only printed, and
                    // startup continues.
                    e2.printStackTrace();
                }
                
            }
            log.info("JDBC XTCms connection url: " + eomodel.connectionDictionary().objectForKey("URL"));
        }




    }


    
}
