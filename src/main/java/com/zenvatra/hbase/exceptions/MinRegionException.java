/*
 * Message-only HBase DoNotRetryIOException, marking a failure that the client should not retry.
 */
package com.zenvatra.hbase.exceptions;

import org.apache.hadoop.hbase.DoNotRetryIOException;

public class MinRegionException extends DoNotRetryIOException {
    public MinRegionException(String message) {
        super(message);
    }
}
