// Stand-in for Project Wonder's ERXDatabase: the database of one model, which caches no snapshots.
package er.extensions.eof;

import com.webobjects.eoaccess.EOModel;
import com.webobjects.foundation.NSDictionary;

public class ERXDatabase {
    final EOModel model;

    public ERXDatabase(EOModel model) {
        this.model = model;
    }

    public NSDictionary<Object, Object> snapshots() {
        return new NSDictionary<>();
    }
}
