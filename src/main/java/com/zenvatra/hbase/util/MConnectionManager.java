/*
 * Lazily builds a single HBase Configuration and creates connections from it. Every method calls
 * initializeConfiguration first, so the configuration field is filled before it is read or
 * changed.
 */
package com.zenvatra.hbase.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;

public class MConnectionManager {

    /**
     * Public and mutable: if a caller assigns it first, that Configuration is used instead of a
     * new one.
     */
    public Configuration configuration;

    public Configuration getHBaseConfiguration() {
        initializeConfiguration();
        return configuration;
    }

    /**
     * Values set here affect only connections created afterwards.
     */
    protected void setConfiguration(String key, String value) {
        initializeConfiguration();
        this.configuration.set(key, value);
    }

    /**
     * Each call opens a new Connection, which the caller must close.
     */
    public Connection getConnection() throws IOException {
        initializeConfiguration();
        return ConnectionFactory.createConnection(configuration);
    }

    private void initializeConfiguration() {
        if (configuration == null) {
            configuration = HBaseConfiguration.create();
        }
    }
}
