/*
 * Integration tests for a region-merging tool, run against an HBase mini cluster that is started
 * once and shared by every test. Setup points the shared connection manager at that cluster and
 * sets the pause between merges to zero. Helpers create pre-split tables, wait for region counts
 * to settle, run the command-line entry point while capturing standard output, and read or write a
 * table's bookkeeping row in the tool's metadata table. Tests mutate static flags on MRunner and
 * restore them in finally blocks so later tests see the defaults.
 */
package com.zenvatra.hbase.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvatra.hbase.exceptions.MergerException;
import com.zenvatra.hbase.exceptions.SystemTableException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.ClusterStatus;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.RegionLoad;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotEnabledException;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MergerTest {
    private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
    /**
     * Metadata table in namespace hwxtool; meta and putMeta key its rows by the tracked table's
     * name and use family D.
     */
    private static final TableName META = TableName.valueOf("hwxtool", "merger");
    /**
     * Used as the column family of every created table and of META, and also as the qualifier in
     * the big3 test.
     */
    private static final byte[] D = Bytes.toBytes("d");
    private static MConnectionManager connectionManager;

    @BeforeClass
    public static void startCluster() throws Exception {
        UTIL.startMiniCluster();
        connectionManager = new MConnectionManager();
        connectionManager.configuration = UTIL.getConfiguration();
        // Static field, so the zero pause holds for every test in this JVM and merges are not
        // throttled.
        MConstants.SLEEP_TO_NEXT_MERGE = 0;
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        UTIL.shutdownMiniCluster();
    }

    /** Creates a table whose regions start at "" and at each of the given keys. */
    private static TableName table(String name, String... splits) throws Exception {
        // n split keys give n+1 regions, so "b","c","d","e" yields the 5 regions that names like
        // print5 refer to.
        byte[][] keys = new byte[splits.length][];
        for (int i = 0; i < splits.length; i++) {
            keys[i] = Bytes.toBytes(splits[i]);
        }
        TableName tableName = TableName.valueOf(name);
        UTIL.createTable(tableName, D, keys);
        return tableName;
    }

    private static int regions(TableName tableName) throws Exception {
        return UTIL.getHBaseAdmin().getTableRegions(tableName).size();
    }

    private static void waitForRegions(TableName tableName, int count) throws Exception {
        // Polls the region count first, then waits for transitions and assignment to finish, so
        // later reads see a settled table; each wait allows up to 60 seconds.
        UTIL.waitFor(60000, () -> regions(tableName) == count);
        UTIL.waitUntilNoRegionsInTransition(60000);
        UTIL.waitUntilAllRegionsAssigned(tableName, 60000);
    }

    private static String runner(String table, String cmd) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on so each println reaches the buffer; the finally block restores the real
        // stream even when main throws.
        System.setOut(new PrintStream(captured, true));
        try {
            // Passes the mini cluster's ZooKeeper port, which the first test checks is not the
            // default 2181.
            MRunner.main(new String[] {"--zookeeper-server", "localhost", "--zookeeper-port",
                String.valueOf(UTIL.getZkCluster().getClientPort()),
                "--table-name", table, "--cmd", cmd});
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    private static String meta(TableName tableName, String qualifier) throws Exception {
        try (Table table = UTIL.getConnection().getTable(META)) {
            return Bytes.toString(table.get(new Get(Bytes.toBytes(tableName.getNameAsString())))
                    .getValue(D, Bytes.toBytes(qualifier)));
        }
    }

    private static void putMeta(TableName tableName, String qualifier, String value) throws Exception {
        try (Table table = UTIL.getConnection().getTable(META)) {
            table.put(new Put(Bytes.toBytes(tableName.getNameAsString()))
                    .addColumn(D, Bytes.toBytes(qualifier), Bytes.toBytes(value)));
        }
    }

    /**
     * Returns the message of a MergerException from run; any other exception propagates to the
     * test, and a run that returns normally fails the test.
     */
    private static String refusal(TableName tableName) throws Exception {
        try {
            new MImpl(tableName, connectionManager).run();
        } catch (MergerException e) {
            return e.getMessage();
        }
        fail("run of " + tableName + " was not refused");
        // Not reached because fail throws, but the compiler requires a return.
        return null;
    }

    @Test
    public void printmergeOfOneTableOnAnotherZooKeeperPort() throws Exception {
        assertNotEquals(2181, UTIL.getZkCluster().getClientPort());
        table("print5", "b", "c", "d", "e");
        String out = runner("print5", "printmerge");
        assertTrue(out, out.contains("TABLENAME: print5"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // "MERGE. " lines; 5 regions give 2 merges and 5 - 2 = 3 regions.
        assertEquals(out, 2, out.split("\nMERGE\\. ", -1).length - 1);
        assertTrue(out, out.contains("COUNT WILL BE AFTER MERGE:3"));
    }

    @Test
    public void printmergeSkipsAPairAboveSeventyPercentOfTheMaxFileSize() throws Exception {
        TableName tableName = TableName.valueOf("big3");
        HTableDescriptor descriptor = new HTableDescriptor(tableName).addFamily(new HColumnDescriptor(D));
        // 2 MiB limit, so the printed 70% threshold is 0.7 * 2097152 = 1468006.4, shown truncated
        // as 1468006.
        descriptor.setMaxFileSize(2 * 1048576L);
        UTIL.getHBaseAdmin().createTable(descriptor, new byte[][] {Bytes.toBytes("m"), Bytes.toBytes("t")});
        try (Table table = UTIL.getConnection().getTable(tableName)) {
            for (String row : new String[] {"a0", "a1", "n0", "n1"}) {
                // Two 800 KiB values land in each of the regions before "m" and from "m" to "t",
                // and each of those regions reports 1 MB after the flush.
                table.put(new Put(Bytes.toBytes(row)).addColumn(D, D, new byte[800 * 1024]));
            }
        }
        UTIL.flush(tableName);
        // The expected output depends on region sizes from cluster status load reports, which lag
        // behind the flush, so the test waits until both loaded regions report 1 MB.
        UTIL.waitFor(60000, () -> {
            int reported = 0;
            ClusterStatus status = UTIL.getHBaseAdmin().getClusterStatus();
            for (ServerName server : status.getServers()) {
                for (RegionLoad load : status.getLoad(server).getRegionsLoad().values()) {
                    if (load.getNameAsString().startsWith("big3,") && load.getStorefileSizeMB() == 1) {
                        reported++;
                    }
                }
            }
            return reported == 2;
        });
        String out = runner("big3", "printmerge");
        // The two 1 MB regions sum to 2 * 1048576 = 2097152 bytes, above 1468006, so that pair is
        // skipped.
        assertTrue(out, out.contains("size is 2097152B which is greater than 70% threshold 1468006B."));
        assertTrue(out, out.contains("COUNT WILL BE AFTER MERGE:3"));
    }

    @Test
    public void printmergeOfAllGoesOnPastAFailingTable() throws Exception {
        // all2 has only 2 regions, below the 3-region minimum, so its run fails while all5 still
        // gets a plan.
        table("all2", "m");
        table("all5", "b", "c", "d", "e");
        String out = runner("all", "printmerge");
        // The cluster is shared, so this covers tables created by other tests as well.
        for (TableName tableName : UTIL.getHBaseAdmin().listTableNames()) {
            assertTrue(out, out.contains("TABLENAME: " + tableName.getNameAsString() + "\n"));
        }
        assertTrue(out, out.contains("TABLENAME: all5\n\t REGIONS: 5"));
        // all2 still prints its TABLENAME line, but the failure comes before its REGIONS line.
        assertFalse(out, out.contains("TABLENAME: all2\n\t REGIONS:"));
    }

    @Test
    public void invokemergeMergesAndRecordsSuccess() throws Exception {
        TableName tableName = table("invoke5", "b", "c", "d", "e");
        runner("invoke5", "invokemerge");
        waitForRegions(tableName, 3);
        assertEquals("true", meta(tableName, "Status"));
        assertEquals("false", meta(tableName, "Running"));
        // The qualifier is spelled SuccedTime in the stored row, and the time it holds ends in
        // UTC.
        assertTrue(meta(tableName, "SuccedTime").endsWith(" UTC"));
    }

    @Test
    public void invokemergeRecreatesADeletedMetaTableInItsNamespace() throws Exception {
        TableName tableName = table("meta3", "m", "t");
        new MImpl(tableName, connectionManager);
        UTIL.deleteTable(META);
        new MImpl(tableName, connectionManager).run();
        // 3 regions merge once, leaving 2, and the Status row must exist in the recreated META.
        waitForRegions(tableName, 2);
        assertEquals("true", meta(tableName, "Status"));
    }

    @Test(timeout = 60000)
    public void waitQueueDropsAPairItCannotMerge() throws Exception {
        TableName tableName = table("wait4", "b", "c", "d");
        List<HRegionInfo> regions = UTIL.getHBaseAdmin().getTableRegions(tableName);
        // Regions 0 and 2 are not adjacent, so they cannot be merged; the queue must still be
        // drained and the count must stay at 4, and the test timeout stops an endless retry.
        List<HRegionInfo> queue = new ArrayList<>(Arrays.asList(regions.get(0), regions.get(2)));
        new MImpl(tableName, connectionManager).mergeFromWaitQueue(queue, MConstants.SLEEP_TO_NEXT_ITERATION);
        assertTrue(queue.isEmpty());
        assertEquals(4, regions(tableName));
    }

    @Test
    public void guardsRefuseOrLetARunGo() throws Exception {
        TableName overmerged = table("guard5", "b", "c", "d", "e");
        // The first run takes 5 regions to 3; a second plain run is refused as an over-merge until
        // forceovermerge is set, which then allows 3 to become 2.
        new MImpl(overmerged, connectionManager).run();
        waitForRegions(overmerged, 3);
        assertTrue(refusal(overmerged).contains("over-merge"));
        MRunner.forceovermerge = true;
        try {
            new MImpl(overmerged, connectionManager).run();
        } finally {
            MRunner.forceovermerge = false;
        }
        waitForRegions(overmerged, 2);

        TableName failed = table("guard3", "m", "t");
        // Error set to true marks the last run as failed; ignoreLastRunFailure lets the next run
        // go ahead anyway.
        putMeta(failed, "Error", "true");
        assertTrue(refusal(failed).contains("error in the last run"));
        MRunner.ignoreLastRunFailure = true;
        try {
            new MImpl(failed, connectionManager).run();
        } finally {
            MRunner.ignoreLastRunFailure = false;
        }
        waitForRegions(failed, 2);

        // A stale Running flag alone is enough to block a run.
        putMeta(failed, "Running", "true");
        assertTrue(refusal(failed).contains("running already"));

        TableName small = table("guard2", "m");
        assertTrue(refusal(small).contains("required min region of 3"));
        // The 2-region refusal still leaves Running recorded as false.
        assertEquals("false", meta(small, "Running"));

        // No split keys give a single region.
        TableName disabled = table("guardoff");
        UTIL.getHBaseAdmin().disableTable(disabled);
        assertRefusedOnCreation(disabled, TableNotEnabledException.class);
        UTIL.deleteTable(disabled);
        assertRefusedOnCreation(TableName.valueOf("guardmissing"), TableNotFoundException.class);
        assertRefusedOnCreation(TableName.META_TABLE_NAME, SystemTableException.class);
    }

    private static void assertRefusedOnCreation(TableName tableName, Class<?> refusal) {
        try {
            new MImpl(tableName, connectionManager);
            fail(tableName + " was not refused");
        } catch (Exception e) {
            // Compares exact classes, so a subclass of the expected exception fails the assertion.
            assertEquals(refusal, e.getClass());
        }
    }
}
