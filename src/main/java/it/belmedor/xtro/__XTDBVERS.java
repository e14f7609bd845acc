/*
 * Builds rows of the version table as generic records whose values are stored by key.
 * create__XTDBVERS inserts a new record into the given editing context and sets its version, and
 * the row is written only when that context saves.
 */
package it.belmedor.xtro;

import com.webobjects.foundation.NSTimestamp;

import er.extensions.eof.ERXEC;
import er.extensions.eof.ERXGenericRecord;

/**
 * A row of the __XTDBVERS table: one database version and the date it was reached.
 */
public class __XTDBVERS extends ERXGenericRecord {

    /**
     * Must equal an entity name the model lists, because saving looks up the model by this name.
     */
    public static final String ENTITY_NAME = "__XTDBVERS";

    public __XTDBVERS() {
        super(ENTITY_NAME);
    }

    public static __XTDBVERS create__XTDBVERS(ERXEC editingContext, Integer theVers) {
        __XTDBVERS eo = new __XTDBVERS();
        editingContext.insertObject(eo);
        eo.setTheVers(theVers);
        return eo;
    }

    public void setTheVers(Integer value) {
        takeStoredValueForKey(value, "theVers");
    }

    public void setTheDate(NSTimestamp value) {
        takeStoredValueForKey(value, "theDate");
    }
}
