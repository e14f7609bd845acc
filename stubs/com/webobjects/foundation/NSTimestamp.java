// Stand-in for WebObjects' NSTimestamp: a JDBC timestamp of the current time.
package com.webobjects.foundation;

import java.sql.Timestamp;

public class NSTimestamp extends Timestamp {
    public NSTimestamp() {
        super(System.currentTimeMillis());
    }
}
