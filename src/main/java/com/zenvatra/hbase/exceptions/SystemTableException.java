/*
 * Message-only HBase DoNotRetryIOException, signalling a failure that should not be retried.
 */
package com.zenvatra.hbase.exceptions;

import org.apache.hadoop.hbase.DoNotRetryIOException;

public class SystemTableException extends DoNotRetryIOException {
    public SystemTableException(String message) {
        super(message);
    }
}
