// Stand-in for Project Wonder's ERXGenericRecord: an enterprise object whose values are stored by key.
package er.extensions.eof;

import java.util.LinkedHashMap;
import java.util.Map;

public class ERXGenericRecord {
    private final String entityName;
    final Map<String, Object> storedValues = new LinkedHashMap<>();
    ERXEC editingContext;

    protected ERXGenericRecord(String entityName) {
        this.entityName = entityName;
    }

    public String entityName() {
        return entityName;
    }

    public ERXEC editingContext() {
        return editingContext;
    }

    /**
     * Any key is kept; Wonder rejects unknown ones.
     */
    public void takeStoredValueForKey(Object value, String key) {
        storedValues.put(key, value);
    }
}
