/*
 * A checked exception whose only state is the message passed to Exception.
 */
package com.zenvatra.hbase.exceptions;

public class OverMergeException extends Exception {
    public OverMergeException(String message) {
        super(message);
    }
}
