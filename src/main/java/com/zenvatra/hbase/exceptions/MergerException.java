/*
 * An unchecked exception carrying a message, so methods may throw it without declaring it.
 */
package com.zenvatra.hbase.exceptions;

public class MergerException extends RuntimeException {
    public MergerException(String message) {
        super(message);
    }
}
