/*
 * A checked exception holding just a message, so callers must declare or catch it.
 */
package com.zenvatra.hbase.exceptions;

public class LastRunException extends Exception {
    public LastRunException(String message) {
        super(message);
    }
}
