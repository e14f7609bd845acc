// Stand-in for Project Wonder's ERXEC and its editing context: saveChanges() inserts each inserted
// object into the table of its entity, over the connection of the model that maps that entity.
package er.extensions.eof;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.webobjects.eoaccess.EOModelGroup;

public class ERXEC {
    private final List<ERXGenericRecord> insertedObjects = new ArrayList<>();

    public static ERXEC newEditingContext() {
        return new ERXEC();
    }

    public void insertObject(ERXGenericRecord eo) {
        eo.editingContext = this;
        insertedObjects.add(eo);
    }

    /**
     * Saves only inserts, each over a new JDBC connection; the EOF editing context also saves
     * updates and deletions.
     */
    public void saveChanges() {
        for (ERXGenericRecord eo : insertedObjects) {
            ERXDatabase database = new ERXDatabase(EOModelGroup.defaultGroup().modelForEntityNamed(eo.entityName()));
            String sql = "INSERT INTO " + eo.entityName() + " (" + String.join(", ", eo.storedValues.keySet())
                    + ") VALUES (" + String.join(", ", Collections.nCopies(eo.storedValues.size(), "?")) + ")";
            try (Connection connection = new ERXDatabaseContext(database).availableChannel();
                    PreparedStatement statement = connection.prepareStatement(sql)) {
                int i = 1;
                for (Object value : eo.storedValues.values())
                    statement.setObject(i++, value);
                statement.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        insertedObjects.clear();
    }

    public void dispose() {
        insertedObjects.clear();
    }
}
