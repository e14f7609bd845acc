// Stand-in for Project Wonder's ERXDatabaseContext: its channel is a JDBC connection opened with
// the model's connection dictionary (URL, username, password).
package er.extensions.eof;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.webobjects.foundation.NSDictionary;

public class ERXDatabaseContext {
    private final ERXDatabase database;

    public ERXDatabaseContext(ERXDatabase database) {
        this.database = database;
    }

    public Connection availableChannel() throws SQLException {
        NSDictionary<String, Object> dict = database.model.connectionDictionary();
        return DriverManager.getConnection((String) dict.objectForKey("URL"), (String) dict.objectForKey("username"),
                (String) dict.objectForKey("password"));
    }
}
