/*
 * A checked exception that carries only a message string.
 */
package com.zenvatra.hbase.exceptions;

public class AlreadyRunningException extends Exception {
    public AlreadyRunningException(String message) {
        super(message);
    }
}
