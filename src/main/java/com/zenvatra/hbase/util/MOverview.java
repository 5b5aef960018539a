/*
 * Prints a dry-run merge plan for one table, taking the table name and an optional connection
 * manager at construction. `run` fetches the table's regions once through a short-lived connection
 * and rejects tables with too few regions. It then walks the regions in disjoint pairs and prints
 * one decision per pair: skip, postpone, or merge. Each decision rests on offline state,
 * `MImpl.hotRegion`, adjacency and `MImpl.getRegionSize`. Hot and merged pairs are counted for a
 * closing summary; `run` itself only prints decisions and issues no merge call.
 */
package com.zenvatra.hbase.util;

import com.zenvatra.hbase.exceptions.MinRegionException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;

public class MOverview {
    private TableName tableName;
    private MImpl mergerImpl;
    /**
     * The one-argument constructor keeps this default manager, while the two-argument one replaces
     * it so a caller can share an already configured manager.
     */
    private MConnectionManager connectionManager =
            new MConnectionManager();

    public MOverview(TableName tableName)
            throws IOException {
        this.tableName = tableName;
    }

    public MOverview(TableName tableName, MConnectionManager connectionManager)
            throws IOException {
        this.tableName = tableName;
        this.connectionManager = connectionManager;
    }

    /**
     * `mergerImpl` is created here on every call, so it is null until `run` starts and is rebuilt
     * if `run` is called again.
     */
    public void run() throws Exception {

        mergerImpl = new MImpl(this.tableName, connectionManager);

        try {
            System.out.println("\n***********************************\n\t TABLENAME: " + this.tableName + "\n");

            List<HRegionInfo> tableRegions;
            // The connection is closed as soon as the region list is read; later size and
            // hot-region lookups go through `mergerImpl`, not this connection.
            try (Connection connection = connectionManager.getConnection()) {
                tableRegions = connection.getAdmin().getTableRegions(tableName);
            }
            if (tableRegions == null || tableRegions.size() < MConstants.MIN_REGION_COUNT) {
                // A null list is reported as 0 regions, so both null and short lists end in the
                // same `MinRegionException`, which the catch below prints and rethrows.
                int nrRegions = tableRegions == null ? 0 : tableRegions.size();
                String msg = "Table " + tableName + " has " + nrRegions + " regions, required min region of "
                        + MConstants.MIN_REGION_COUNT;
                throw new MinRegionException(msg);
            }

            int hot = 0;
            int merged = 0;
            // `byteCountToDisplaySize` truncates to a whole unit, so 1,610,612,736 bytes shows as
            // "1 GB"; the skip message later prints raw byte counts instead.
            String maxMergeSize = FileUtils.byteCountToDisplaySize(mergerImpl.getMaxMergeSize());
            String regionMaxFileSize = FileUtils.byteCountToDisplaySize(mergerImpl.regionMaxFileSize());
            String sizeMsg = String.format("MaxMergeSize: %s Configured: %s",
                                           maxMergeSize, regionMaxFileSize);

            System.out.println(sizeMsg);

            // walk the regions in pairs
            for (int i = 0; i < tableRegions.size() - 1; i += 2) {
                HRegionInfo hri1 = tableRegions.get(i);
                HRegionInfo hri2 = tableRegions.get(i + 1);
                byte[] regionAName = hri1.getRegionName();
                byte[] regionBName = hri2.getRegionName();

                String regionAEncodedName = hri1.getEncodedName();
                String regionBEncodedName = hri2.getEncodedName();

                long regionASize = mergerImpl.getRegionSize(regionAName);
                long regionBSize = mergerImpl.getRegionSize(regionBName);
                String regionADisp = FileUtils.byteCountToDisplaySize(regionASize);
                String regionBDisp = FileUtils.byteCountToDisplaySize(regionBSize);
                boolean regionAOffline = hri1.isOffline();
                boolean regionBOffline = hri2.isOffline();
                boolean hotRegionA = mergerImpl.hotRegion(hri1);
                boolean hotRegionB = mergerImpl.hotRegion(hri2);
                // The comparison is strict: if the two sizes sum exactly to the max merge size,
                // the pair is not merged.
                boolean merge = (regionASize + regionBSize) < mergerImpl.getMaxMergeSize();

                // Offline state is checked first and wins over the hot and adjacency checks; when
                // both regions are offline only RegionA is named.
                if (regionAOffline || regionBOffline) {
                    if (regionAOffline) {
                        System.out.println("SKIPPING MERGE.. RegionA " + regionAEncodedName
                                + " is offline, and skipping Adjacent RegionB " + regionBEncodedName
                                + " too.");
                    } else {
                        System.out.println("SKIPPING MERGE.. RegionB " + regionBEncodedName
                                + " is offline, and skipping Adjacent RegionA " + regionAEncodedName
                                + " too.");
                    }
                } else {
                    // `hot` rises by one per pair, not per region, so a pair with both regions hot
                    // counts once.
                    if (hotRegionA || hotRegionB) {
                        if (hotRegionA) {
                            hot++;
                            System.out.println("POSTPONING MERGE.. RegionA " + regionAEncodedName
                                    + " is Hot, and postponing Adjacent RegionB " + regionBEncodedName
                                    + " too.");
                        } else {
                            hot++;
                            System.out.println("POSTPONING MERGE.. RegionB " + regionBEncodedName
                                    + " is Hot, and postponing Adjacent RegionA " + regionAEncodedName
                                    + " too.");
                        }
                    } else {
                        // Adjacency is tested only for pairs that are online and not hot, so a
                        // non-adjacent pair with a hot region is reported as postponed rather than
                        // non-adjacent.
                        if (HRegionInfo.areAdjacent(hri1, hri2)) {

                            if (merge) {
                                merged++;
                                String msg = String.format("MERGE. RegionA %s (%s) and RegionB %s (%s)", regionAEncodedName,
                                                                            regionADisp,
                                                                            regionBEncodedName,
                                                                            regionBDisp);
                                System.out.println(msg);
                            } else {
                                System.out.println("SKIPPING MERGE.. RegionA " + regionAEncodedName
                                        + " and RegionB " + regionBEncodedName
                                        + " size is " + (regionASize + regionBSize) + "B which is greater than "
                                        + MConstants.MERGE_THRESHOLD + "% threshold " + mergerImpl.getMaxMergeSize() + "B.");
                            }
                        } else {
                            System.out.println("SKIPPING MERGE.. RegionA " + regionAEncodedName
                                    + "  and RegionB " + regionBEncodedName
                                    + " are not adjacent.");
                        }
                    }
                }
            }

            // Each merge joins two regions into one, so the projected count is regions minus
            // merged pairs; for example, 10 regions with 3 merges gives 7.
            System.out.println("\n\t OVERVIEW\n\t ***\n\t TABLENAME: " + this.tableName + "\n\t REGIONS: " + tableRegions.size()
                + "\n\t MERGE POSTPONED[HOT]: " + hot + "\n\t COUNT WILL BE AFTER MERGE:" + (tableRegions.size() - merged) +
                "\n\n");

        } catch (Exception e) {
            // Every failure, including the minimum-region check above, is printed here and goes on
            // to the caller.
            e.printStackTrace();
            throw e;
        }
    }
}
