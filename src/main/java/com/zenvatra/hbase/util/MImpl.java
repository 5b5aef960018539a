/*
 * Runs one merge pass over an HBase table, pairing consecutive regions and asking the cluster to
 * merge each pair whose combined store-file size stays below MConstants.MERGE_THRESHOLD percent of
 * the table's maximum region file size. Construction validates the target table and makes sure a
 * bookkeeping table exists. run then takes a per-table RUNNING flag in that table with a
 * conditional put, merges from the table's region list, and retries postponed pairs from a static
 * wait queue until it drains. Pairs with a region under major compaction are postponed; offline,
 * non-adjacent or oversized pairs are skipped. The bookkeeping row, keyed by table name, records
 * host, PID, success time, error and message, and the next run's preCheck reads these to refuse or
 * proceed.
 */
package com.zenvatra.hbase.util;

import com.google.common.annotations.VisibleForTesting;
import com.zenvatra.hbase.exceptions.AlreadyRunningException;
import com.zenvatra.hbase.exceptions.LastRunException;
import com.zenvatra.hbase.exceptions.MergerException;
import com.zenvatra.hbase.exceptions.MinRegionException;
import com.zenvatra.hbase.exceptions.OverMergeException;
import com.zenvatra.hbase.exceptions.ReplicationEnabledException;
import com.zenvatra.hbase.exceptions.SystemTableException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ClusterStatus;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceExistException;
import org.apache.hadoop.hbase.RegionLoad;
import org.apache.hadoop.hbase.ServerLoad;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotEnabledException;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.protobuf.generated.AdminProtos;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * One instance serves one table. run closes the Admin in its finally block, so later calls on the
 * same instance go through a closed Admin.
 */
public class MImpl implements Runnable {
	private Admin admin;
	private TableName tableName;
	/**
	 * Read only by regionMaxFileSize, as the fallback for hbase.hregion.max.filesize.
	 */
	private Configuration hConfig;
	/**
	 * Shared by the admin and by every Table handle opened on the bookkeeping or target table;
	 * each method closes its own Table, but nothing here closes the connection.
	 */
	private Connection connection;

	private static final Log LOG = LogFactory.getLog(MImpl.class.getName());

	/**
	 * Static, so every instance in the JVM shares it. mergeFromGeneralQueue appends to it and
	 * mergeFromWaitQueue removes merged and skipped pairs from the same list in place.
	 */
	private static List<HRegionInfo> regionsInWaitQueue = new ArrayList<>();

	/**
	 * Bookkeeping table with one row per merged table, keyed by the table name, using the single
	 * family MConstants.FAMILY.
	 */
	private static final TableName META_TABLE = TableName.valueOf(MConstants.NAME_SPACE,
			MConstants.META_TABLE);
	/**
	 * The test constructor replaces this default manager before any connection is taken from it.
	 */
	private MConnectionManager connectionManager = new MConnectionManager();

	/**
	 * Opens the connection and admin first, because every check below goes through them.
	 */
	public MImpl(TableName tableName) throws IOException {
		this.tableName = tableName;
		this.connection = connectionManager.getConnection();
		this.admin = connection.getAdmin();
		this.hConfig = connectionManager.getHBaseConfiguration();

		// Each check throws on failure except isMetaExist, which returns false if it cannot create
		// the bookkeeping table, and that result is ignored. isRegionReplication opens the table,
		// so the existence check must run before it.
		isSystemTable(tableName);
		isTableExist(tableName);
		isTableDisabled(tableName);
		isRegionReplication();
		isMetaExist(META_TABLE);
	}

	/**
	 * Same steps as the public constructor, but with an injected manager so tests can supply their
	 * own connection.
	 */
	@VisibleForTesting
	public MImpl(TableName tableName, MConnectionManager connectionManager)
			throws IOException {
		this.connectionManager = connectionManager;
		this.tableName = tableName;
		this.connection = connectionManager.getConnection();
		this.admin = connection.getAdmin();
		this.hConfig = connectionManager.getHBaseConfiguration();

		isSystemTable(tableName);
		isTableExist(tableName);
		isTableDisabled(tableName);
		isRegionReplication();
		isMetaExist(META_TABLE);
	}

	@Override
	public void run() {
		try {
			// Takes the RUNNING lock and applies the last-run checks; throws
			// AlreadyRunningException without touching the flag when another run holds it.
			preCheck();

			List<HRegionInfo> tableRegionsInGeneralQueue = admin
					.getTableRegions(this.tableName);

			// The flag is released before throwing, and the catch below releases it a second time.
			if ((tableRegionsInGeneralQueue == null)
					|| (tableRegionsInGeneralQueue.size() < MConstants.MIN_REGION_COUNT)) {
				int nrRegions = tableRegionsInGeneralQueue == null ? 0
						: tableRegionsInGeneralQueue.size();
				updateMeta(MConstants.RUNNING, MConstants.FALSE);
				throw new MinRegionException("Stopping merger... Table "
						+ this.tableName + " has " + nrRegions
						+ " regions, required min region of "
						+ MConstants.MIN_REGION_COUNT);
			}

			// Written only after the lock is held, so an AlreadyRunningException message reports
			// the lock holder's host and PID rather than this process's.
			updateMergerHostAndPID();

			mergeFromGeneralQueue(tableRegionsInGeneralQueue);

			// Passes the static list, so pairs postponed in this run and any still listed from an
			// earlier run in the same JVM are retried together.
			mergeFromWaitQueue(regionsInWaitQueue, MConstants.SLEEP_TO_NEXT_ITERATION);

		} catch (Exception e) {
			// Every failure releases the lock, except the refusal because another run holds it.
			if (!(e instanceof AlreadyRunningException)) {
				try {
					updateMeta(MConstants.RUNNING, MConstants.FALSE);
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			// Every exception, the lock refusal included, reaches the caller as a MergerException
			// that carries only the message text.
			throw new MergerException(e.getMessage());
		} finally {
			try {
				// Only the admin is closed here; the connection stays open.
				this.admin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks the list in steps of two, so five regions give pairs (0,1) and (2,3) and the last
	 * region is left alone. Checks run in a fixed order: offline skips, hot postpones to the wait
	 * queue, non-adjacent skips, under the size limit merges, otherwise skips. Any exception goes
	 * to exitMerger, which records the failure and throws a RuntimeException that run turns into a
	 * MergerException.
	 */
	public void mergeFromGeneralQueue(List<HRegionInfo> tableRegions) {
		try {
			FileUtils.byteCountToDisplaySize(getMaxMergeSize());
			FileUtils.byteCountToDisplaySize(regionMaxFileSize());

			// Regions are taken in consecutive pairs (i, i + 1)
			for (int i = 0; i < tableRegions.size() - 1; i += 2) {

				HRegionInfo hri1 = tableRegions.get(i);
				HRegionInfo hri2 = tableRegions.get(i + 1);

				byte[] regionAName = hri1.getRegionName();
				byte[] regionBName = hri2.getRegionName();
				String regionAEncodedName = hri1.getEncodedName();
				String regionBEncodedName = hri2.getEncodedName();
				// getRegionSize returns -1 for a region missing from every server's load, so that
				// region adds nothing toward the limit.
				long regionASize = getRegionSize(regionAName);
				long regionBSize = getRegionSize(regionBName);
				String regionADisp = FileUtils
						.byteCountToDisplaySize(regionASize);
				String regionBDisp = FileUtils
						.byteCountToDisplaySize(regionBSize);
				boolean regionAOffline = hri1.isOffline();
				boolean regionBOffline = hri2.isOffline();
				boolean hotRegionA = hotRegion(hri1);
				boolean hotRegionB = hotRegion(hri2);
				// Strict comparison, so a sum equal to the limit is skipped. Example: a max file
				// size of 10737418240 with a threshold of 75 gives a limit of 8053063680, and
				// regions of 4096 MB and 3072 MB sum to 7516192768, so they merge.
				boolean merge = (regionASize + regionBSize) < getMaxMergeSize();

				// Offline is tested first, so an offline pair is dropped even when one region is
				// hot.
				if ((regionAOffline) || (regionBOffline)) {
					if (regionAOffline) {
						LOG.warn("SKIPPING MERGE-" + this.tableName
								+ ". RegionA " + regionAEncodedName
								+ " is offline, and skipping Adjacent RegionB "
								+ regionBEncodedName);
					} else {
						LOG.warn("SKIPPING MERGE-" + this.tableName
								+ ". RegionB " + regionBEncodedName
								+ " is offline, and skipping Adjacent RegionA "
								+ regionAEncodedName);
					}
				} else if ((hotRegionA) || (hotRegionB)) {
					if (hotRegionA) {
						LOG.info("POSTPONING MERGE-" + this.tableName
								+ ". RegionA " + regionAEncodedName
								+ " is Hot, and postponing Adjacent RegionB "
								+ regionBEncodedName);
					} else {
						LOG.info("POSTPONING MERGE-" + this.tableName
								+ ". RegionB " + regionBEncodedName
								+ " is Hot, and postponing Adjacent RegionA "
								+ regionAEncodedName);
					}
					// Both regions are added together in order, so the wait queue's (i, i + 1)
					// pairing lines up with this pair.
					regionsInWaitQueue.add(hri1);
					regionsInWaitQueue.add(hri2);
				} else if (!HRegionInfo.areAdjacent(hri1, hri2)) {
					LOG.warn("SKIPPING MERGE-" + this.tableName + " RegionA "
							+ regionAEncodedName + "  and RegionB "
							+ regionBEncodedName + " are not adjacent.");
				} else if (merge) {
					String msg = String.format(
							"%s RegionA: %s (%s) and RegionB: %s (%s)",
							this.tableName,
							regionAEncodedName, regionADisp, regionBEncodedName,
							regionBDisp);

					LOG.info("MERGING- " + msg);

					// The final true is HBase's forcible flag, which lets the master merge regions
					// that are not adjacent; adjacency is already checked above.
					this.admin.mergeRegions(hri1.getEncodedNameAsBytes(),
							hri2.getEncodedNameAsBytes(), true);

					LOG.info("MERGED- " + msg);

					LOG.info("SLEEPING-" + this.tableName + " "
							+ MConstants.SLEEP_TO_NEXT_MERGE
							+ "ms to next Region merge.");

					// An interrupt during this pause lands in the catch and is recorded as a
					// failed run.
					Thread.sleep(MConstants.SLEEP_TO_NEXT_MERGE);
				} else {
					LOG.info("SKIPPING MERGE-" + this.tableName + ". RegionA "
							+ regionAEncodedName + " and RegionB "
							+ regionBEncodedName + " size is "
							+ (regionASize + regionBSize)
							+ "B which is greater than "
							+ MConstants.MERGE_THRESHOLD
							+ "% threshold " + getMaxMergeSize() + "B.");
				}
			}
		} catch (Exception e) {
			// exitMerger never returns normally, so its RuntimeException ends the general pass.
			e.printStackTrace();
			exitMerger(e);
		}
	}

	/**
	 * The parameter shadows the static queue; run passes the static list itself, so removals below
	 * change the shared queue. Success is written only after the loop drains, including when the
	 * queue starts with fewer than two entries.
	 */
	public void mergeFromWaitQueue(List<HRegionInfo> regionsInWaitQueue,
			long sleep) {
		try {
			List<HRegionInfo> completedRegionMerge = new ArrayList<HRegionInfo>();

			// The loop repeats until fewer than two entries remain. Merged and skipped pairs are
			// removed, so only a pair that stays hot is retried every 15 seconds.
			while (regionsInWaitQueue.size() > 1) {
				for (int i = 0; i < regionsInWaitQueue.size() - 1; i += 2) {

					HRegionInfo hri1 = regionsInWaitQueue.get(i);
					HRegionInfo hri2 = regionsInWaitQueue.get(i + 1);

					byte[] regionAName = hri1.getRegionName();
					byte[] regionBName = hri2.getRegionName();
					String regionAEncodedName = hri1.getEncodedName();
					String regionBEncodedName = hri2.getEncodedName();
					long regionASize = getRegionSize(regionAName);
					long regionBSize = getRegionSize(regionBName);
					String regionADisp = FileUtils
							.byteCountToDisplaySize(regionASize);
					String regionBDisp = FileUtils
							.byteCountToDisplaySize(regionBSize);
					boolean regionAOffline = hri1.isOffline();
					boolean regionBOffline = hri2.isOffline();
					boolean hotRegionA = hotRegion(hri1);
					boolean hotRegionB = hotRegion(hri2);
					boolean merge = regionASize + regionBSize < getMaxMergeSize();

					// Same decision order as the general queue, but every decided pair is
					// collected for removal, while a hot pair is not.
					if ((regionAOffline) || (regionBOffline)) {
						if (regionAOffline) {
							LOG.warn("SKIPPING MERGE IN WAIT QUEUE-"
									+ this.tableName + ". RegionA "
									+ regionAEncodedName
									+ " is offline, and skipping Adjacent RegionB "
									+ regionBEncodedName);
						} else {
							LOG.warn("SKIPPING MERGE IN WAIT QUEUE-"
									+ this.tableName + ". RegionB "
									+ regionBEncodedName
									+ " is offline, and skipping Adjacent RegionA "
									+ regionAEncodedName);
						}
						completedRegionMerge.add(hri1);
						completedRegionMerge.add(hri2);
					} else if ((hotRegionA) || (hotRegionB)) {
						if (hotRegionA) {
							LOG.info("POSTPONING MERGE IN WAIT QUEUE-"
									+ this.tableName + ". RegionA "
									+ regionAEncodedName
									+ " is Hot, and postponing Adjacent RegionB "
									+ regionBEncodedName);
						} else {
							LOG.info("POSTPONING MERGE IN WAIT QUEUE-"
									+ this.tableName + ". RegionB "
									+ regionBEncodedName
									+ " is Hot, and postponing Adjacent RegionA "
									+ regionAEncodedName);
						}
					} else if (!HRegionInfo.areAdjacent(hri1, hri2)) {
						LOG.warn("SKIPPING MERGE in WAIT QUEUE-"
								+ this.tableName + ". RegionA "
								+ regionAEncodedName + "  and RegionB "
								+ regionBEncodedName + " are not adjacent.");
						completedRegionMerge.add(hri1);
						completedRegionMerge.add(hri2);
					} else if (merge) {
						String msg = String.format(
								"%s RegionA: %s (%s) and RegionB: %s (%s)",
								this.tableName,
								regionAEncodedName, regionADisp,
								regionBEncodedName, regionBDisp);

						LOG.info("MERGING REGIONS IN WAIT QUEUE- " + msg);

						this.admin.mergeRegions(hri1.getEncodedNameAsBytes(),
								hri2.getEncodedNameAsBytes(), true);

						LOG.info("MERGED REGIONS- " + msg);

						completedRegionMerge.add(hri1);
						completedRegionMerge.add(hri2);

						LOG.info("SLEEPING-" + this.tableName + " "
								+ MConstants.SLEEP_TO_NEXT_MERGE
								+ "ms to next Region merge in WaitQueue.");

						Thread.sleep(MConstants.SLEEP_TO_NEXT_MERGE);
					} else {
						LOG.info("SKIPPING MERGE in WAIT QUEUE-"
								+ this.tableName + ". RegionA "
								+ regionAEncodedName + " and RegionB "
								+ regionBEncodedName + " size is "
								+ (regionASize + regionBSize)
								+ "B which is greater than "
								+ MConstants.MERGE_THRESHOLD
								+ "% threshold " + getMaxMergeSize() + "B.");
						completedRegionMerge.add(hri1);
						completedRegionMerge.add(hri2);
					}
				}
				LOG.info("SLEEPING-" + this.tableName + " " + MConstants.SLEEP_TO_NEXT_ITERATION
						+ "ms to next Iteration in WaitQueue");

				// The pause runs after every pass, even one that decided all pairs, and removal
				// waits until it ends.
				Thread.sleep(MConstants.SLEEP_TO_NEXT_ITERATION);

				// removeAll matches by equals, so every queued copy of a decided region is
				// removed, not just one.
				regionsInWaitQueue.removeAll(completedRegionMerge);
				completedRegionMerge.clear();
			}
			LOG.info("Merge completed for Table: " + this.tableName);
			// Marks success and releases RUNNING in one write; an exception above skips this and
			// goes to exitMerger instead.
			updateMergerStatus();
		} catch (Exception e) {
			exitMerger(e);
			e.printStackTrace();
		}
	}

	/**
	 * Failures are printed and ignored, so merging continues without the HOSTNAME and PID columns.
	 */
	private void updateMergerHostAndPID() {
		try {
			String pid = PIDCheck.getJVMPid();
			String hostname = PIDCheck.getJVMHostname();

			Put put = new Put(Bytes.toBytes(this.tableName.getNameAsString()));
			put.addColumn(Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(MConstants.PID),
					Bytes.toBytes(pid));
			put.addColumn(Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(MConstants.HOSTNAME),
					Bytes.toBytes(hostname));

			updateMeta(put);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One put sets STATUS true, SUCCEED_TIME, ERROR false and RUNNING false, so it both records
	 * success and releases the lock. Write failures are only printed.
	 */
	public void updateMergerStatus() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					MConstants.FORMAT);
			// SimpleTimeZone with offset 0 makes the stored time UTC whatever the JVM's default
			// zone, and the UTC label is appended to the value.
			sdf.setTimeZone(new SimpleTimeZone(0, MConstants.UTC));
			String succeedTime = sdf.format(new Date());

			Put put = new Put(Bytes.toBytes(this.tableName.getNameAsString()));
			put.addColumn(Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(MConstants.STATUS),
					Bytes.toBytes(MConstants.TRUE));
			put.addColumn(
					Bytes.toBytes(MConstants.FAMILY),
					Bytes.toBytes(MConstants.SUCCEED_TIME),
					Bytes.toBytes(succeedTime + " " + MConstants.UTC));

			put.addColumn(Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(MConstants.ERROR),
					Bytes.toBytes(MConstants.FALSE));
			put.addColumn(Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(MConstants.RUNNING),
					Bytes.toBytes(MConstants.FALSE));

			updateMeta(put);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A column counts as set when it holds a non-empty value other than MConstants.FALSE, compared
	 * without case.
	 */
	public boolean getMergerStatus(String qualifier) throws IOException {
		Table hTable = this.connection.getTable(META_TABLE);
		Get get = new Get(Bytes.toBytes(this.tableName.getNameAsString()));

		String result = Bytes.toStringBinary(hTable.get(get).getValue(
				Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(qualifier)));
		hTable.close();

		if ((result != "null") && (!result.isEmpty())
				&& (!result.equalsIgnoreCase(MConstants.FALSE))) {
			return true;
		}
		return false;
	}

	/**
	 * Always throws RuntimeException. If writing the failure row fails, the IOException is printed
	 * first.
	 */
	private void exitMerger(Exception e) {
		try {
			// One put sets STATUS false, ERROR true, MESSAGE and RUNNING false. The next preCheck
			// then refuses with LastRunException unless ignoreLastRunFailure is set.
			// String.valueOf stores a null message as the text "null".
			Put put = new Put(Bytes.toBytes(this.tableName.getNameAsString()));
			put.addColumn(Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(MConstants.STATUS),
					Bytes.toBytes(MConstants.FALSE));
			put.addColumn(Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(MConstants.ERROR),
					Bytes.toBytes(MConstants.TRUE));
			put.addColumn(Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(MConstants.MESSAGE),
					Bytes.toBytes(String.valueOf(e.getMessage())));
			put.addColumn(Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(MConstants.RUNNING),
					Bytes.toBytes(MConstants.FALSE));

			updateMeta(put);

			LOG.fatal("Failed: " + e.getMessage());
			throw new RuntimeException(e.getMessage());
		} catch (IOException e2) {
			e2.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Fetches the cluster status on each call and scans every server's region load for this region
	 * name. The size comes in whole megabytes, so 3 MB becomes 3145728 bytes; -1 means no server
	 * reported the region.
	 */
	public long getRegionSize(byte[] regionName) {
		long regionSize = -1L;
		long megaByte = 1048576L;

		try {
			ClusterStatus clusterStatus = this.admin.getClusterStatus();

			for (ServerName serverName : clusterStatus.getServers()) {
				ServerLoad load = clusterStatus.getLoad(serverName);

				Map<byte[], RegionLoad> regionsLoad = load.getRegionsLoad();

				RegionLoad eachRegionLoad = regionsLoad.get(regionName);
				if (eachRegionLoad != null) {
					regionSize = eachRegionLoad.getStorefileSizeMB()
							* megaByte;
					break;
				}
			}
		} catch (IOException e1) {
			// The RuntimeException reaches the merge loops' catch, which routes it to exitMerger.
			throw new RuntimeException("Failed : " + e1.getMessage(), e1);
		}

		if (regionSize == -1L) {
			System.out.format("Unknown encodedRegionName %s\n",
					new String(regionName));
		}

		return regionSize;
	}

	/**
	 * Creates the namespace and then the table with one family when the table is missing. Any
	 * IOException makes it return false instead of throwing.
	 */
	public boolean isMetaExist(TableName tableName) {
		try {
			if (this.admin.tableExists(tableName))
				return true;

			NamespaceDescriptor nameSpace = NamespaceDescriptor
					.create(MConstants.NAME_SPACE).build();
			try {
				this.admin.createNamespace(nameSpace);
			} catch (NamespaceExistException e) {
				// The namespace can outlive a deleted meta table.
			}

			// Builds META_TABLE, not the tableName argument, so callers get the bookkeeping table
			// whatever they pass.
			HTableDescriptor tableDescriptor = new HTableDescriptor(META_TABLE);
			HColumnDescriptor columnDescriptor = new HColumnDescriptor(MConstants.FAMILY);
			tableDescriptor.addFamily(columnDescriptor);

			this.admin.createTable(tableDescriptor);

			return true;
		} catch (IOException e) {
		}
		return false;
	}

	public void isSystemTable(TableName tableName) throws IOException {
		if (tableName.isSystemTable()) {
			throw new SystemTableException(
					"Merge can't be run for system table:" + tableName);
		}
	}

	public void isTableExist(TableName tableName) throws IOException {
		if (!this.admin.tableExists(tableName))
			throw new TableNotFoundException(tableName);
	}

	public void isTableDisabled(TableName tableName) throws IOException {
		if (this.admin.isTableDisabled(tableName))
			throw new TableNotEnabledException(tableName);
	}

	/**
	 * Unconditional single-column write; run and preCheck use it to release RUNNING.
	 */
	public void updateMeta(String qualifier, String status) throws IOException {
		Table hTable = this.connection.getTable(META_TABLE);

		Put put = new Put(Bytes.toBytes(this.tableName.getNameAsString()));
		put.addColumn(Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(qualifier),
				Bytes.toBytes(status));
		try {
			hTable.put(put);
		} finally {
			hTable.close();
		}
	}

	// Applies the put if the column is absent or differs from the given status
	public boolean updateMeta(String qualifier, String status, Put put)
			throws IOException {
		Table hTable = this.connection.getTable(META_TABLE);

		String tName = this.tableName.getNameAsString();
		try {
			boolean putNonExistenceColumn = hTable
					.checkAndPut(Bytes.toBytes(tName), Bytes.toBytes(MConstants.FAMILY),
							Bytes.toBytes(qualifier), null, put);
			if (putNonExistenceColumn) {
				return true;
			}
			return hTable.checkAndPut(Bytes.toBytes(tName),
					Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(qualifier),
					CompareFilter.CompareOp.NOT_EQUAL, Bytes.toBytes(status),
					put);
		} finally {
			hTable.close();
		}
	}

	/**
	 * Writes every column in the given put to whatever row the put names.
	 */
	public void updateMeta(Put put) throws IOException {
		Table hTable = this.connection.getTable(META_TABLE);
		try {
			hTable.put(put);
		} finally {
			hTable.close();
		}
	}

	/**
	 * toStringBinary escapes non-printable bytes, so the value is readable in exception messages.
	 */
	public String getMeta(String qualifier) throws IOException {
		Table hTable = this.connection.getTable(META_TABLE);
		Get get = new Get(Bytes.toBytes(this.tableName.getNameAsString()));

		String result = Bytes.toStringBinary(hTable.get(get).getValue(
				Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(qualifier)));
		hTable.close();

		return result;
	}

	/**
	 * The lock is taken first, and each later refusal releases it before throwing. Example: after
	 * a successful run STATUS is true, so without forceovermerge the next run throws
	 * OverMergeException. After a failed run STATUS is false and ERROR is true, so without
	 * ignoreLastRunFailure it throws LastRunException.
	 */
	private void preCheck() throws Exception {
		Put put = new Put(Bytes.toBytes(this.tableName.getNameAsString()));
		put.addColumn(Bytes.toBytes(MConstants.FAMILY), Bytes.toBytes(MConstants.RUNNING),
				Bytes.toBytes(MConstants.TRUE));
		if (!updateMeta(MConstants.RUNNING, MConstants.TRUE, put))
			throw new AlreadyRunningException(
					"Merger is running already. Hostname: "
							+ getMeta(MConstants.HOSTNAME) + " PID: " + getMeta(MConstants.PID)
							+ " Table: " + this.tableName
							+ ". Exiting current Merger."
							+ " Please check or Make sure no abnormal exit in last run");
		if ((getMergerStatus(MConstants.STATUS)) && (!MRunner.forceovermerge)) {
			updateMeta(MConstants.RUNNING, MConstants.FALSE);
			throw new OverMergeException(
					"You are forcing region over-merge, Table:"
							+ this.tableName + " , Last Succed: "
							+ getMeta(MConstants.SUCCEED_TIME)
							+ ". Exiting current Merger. \n"
							+ " Use \"--force-overmerge\"  if you understand the Impact");
		}
		if ((getMergerStatus(MConstants.ERROR)) && (!MRunner.ignoreLastRunFailure)) {
			updateMeta(MConstants.RUNNING, MConstants.FALSE);
			throw new LastRunException(
					"There is some error in the last run. Table: "
							+ this.tableName + ". Exiting current Merger. \n"
							+ "ERROR: " + getMeta(MConstants.MESSAGE) + "\n"
							+ " Use \"--ignore-lastrun-failure\" option"
							+ " to skip last failure");
		}
		LOG.info("Starting Merger for Table: " + this.tableName);
	}

	/**
	 * Only the MAJOR compaction state counts as hot; a null region and every other state return
	 * false.
	 */
	public boolean hotRegion(HRegionInfo hri) throws Exception {
		if (hri != null) {
			AdminProtos.GetRegionInfoResponse.CompactionState state = this.admin
					.getCompactionStateForRegion(hri.getRegionName());
			if (state == AdminProtos.GetRegionInfoResponse.CompactionState.MAJOR) {
				return true;
			}
		}
		return false;
	}

	/**
	 * -1 means the table descriptor sets no max file size, so the cluster setting is used. If that
	 * key is absent, Long.parseLong(null) throws NumberFormatException.
	 */
	public long regionMaxFileSize() throws IOException {
		Table hTable = this.connection.getTable(this.tableName);
		long regionSize = hTable.getTableDescriptor().getMaxFileSize();
		hTable.close();
		if (regionSize == -1L)
			regionSize = Long.parseLong(this.hConfig
					.get("hbase.hregion.max.filesize"));
		return regionSize;
	}

	public long getMaxMergeSize() throws IOException {
		long maxConfiguredSize = regionMaxFileSize();
		// Multiplies before dividing so integer division keeps precision, for example 10737418240
		// * 75 / 100 = 8053063680.
		return maxConfiguredSize * MConstants.MERGE_THRESHOLD / 100L;
	}

	/**
	 * The table must have exactly one region replica; any other count refuses the merge.
	 */
	public void isRegionReplication() throws IOException {
		Table hTable = this.connection.getTable(this.tableName);
		int replication = hTable.getTableDescriptor().getRegionReplication();
		hTable.close();
		if (replication != 1) {
			throw new ReplicationEnabledException(
					"We do not recommend to run merger, against the region replicated table: "
							+ this.tableName);
		}
	}
}
