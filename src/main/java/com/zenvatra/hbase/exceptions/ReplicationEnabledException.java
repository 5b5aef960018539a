/*
 * A message-only IOException, so it passes through any method that already declares IOException.
 */
package com.zenvatra.hbase.exceptions;

import java.io.IOException;

public class ReplicationEnabledException extends IOException {
    public ReplicationEnabledException(String message) {
        super(message);
    }
}
