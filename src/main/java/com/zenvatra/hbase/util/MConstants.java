/*
 * Shared constants: region-count and threshold limits, sleep intervals, HBase namespace, table,
 * column family and column key names, and a timestamp pattern.
 */
package com.zenvatra.hbase.util;

public class MConstants {

    public static final int MIN_REGION_COUNT = 3;

    public static final int MERGE_THRESHOLD = 70;

    /**
     * 15 * 1000 = 15000, which is fifteen seconds when read as milliseconds.
     */
    public static final long SLEEP_TO_NEXT_ITERATION = 15 * 1000;

    /**
     * Not final; it copies MRunner.sleepmerge when MConstants is first initialized, so later
     * changes to that field are not seen here unless this one is reassigned.
     */
    public static long SLEEP_TO_NEXT_MERGE = MRunner.sleepmerge;

    public static final String TRUE = "true";

    public static final String FALSE = "false";

    public static final String NAME_SPACE = "hwxtool";

    public static final String META_TABLE = "merger";

    public static final String FAMILY = "d";

    public static final String STATUS = "Status";

    public static final String RUNNING = "Running";

    public static final String SUCCEED_TIME = "SuccedTime";

    public static final String ERROR = "Error";

    public static final String MESSAGE = "Message";

    public static final String HOSTNAME = "Hostname";

    public static final String PID = "Pid";

    public static final String UTC = "UTC";

    /**
     * Date pattern giving 24-hour time with millisecond precision.
     */
    public static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

}
