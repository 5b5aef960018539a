/*
 * Command-line entry point that parses options with Commons CLI and checks that `--cmd` is
 * `invokemerge` or `printmerge` and that a table name was given. It then writes ZooKeeper settings
 * into a static shared connection manager and sets public static flags for other code to read.
 * After confirming the master is running, it dispatches to `MOverview` or `MImpl`. `printmerge`
 * with table `all` walks every table and continues past four known error types. `invokemerge` with
 * `all` is refused, and any other failure ends the process with exit code -1.
 */
package com.zenvatra.hbase.util;

import com.zenvatra.hbase.exceptions.MinRegionException;
import com.zenvatra.hbase.exceptions.SystemTableException;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotEnabledException;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.HBaseAdmin;

public class MRunner {
    /**
     * Holds the space-separated command names; `main` sets it before building the options, and
     * `optValidate` splits it to check `--cmd`.
     */
    private static String useropt = "";
    private static final String ZOOKEEPERSERVER = "zookeeper-server";
    private static final String ZOOKEEPERPORT = "zookeeper-port";
    private static final String ZOOKEEPERZNODE = "zookeeper-znode";
    private static final String TABLENAME = "table-name";
    private static final String IGNORE_LASTRUN_FAILURE = "ignore-lastrun-failure";
    private static final String FORCE_OVERMERGE = "force-overmerge";
    private static final String SLEEP_MERGE = "sleep-merge";
    /**
     * Static so the manager configured in `setConf` is the same instance that `main` hands to
     * `MOverview` and `MImpl`.
     */
    private static MConnectionManager connectionManager =
            new MConnectionManager();
    public static boolean ignoreLastRunFailure = false;
    public static boolean forceovermerge = false;
    /**
     * 5000 ms is both the default wait and the lowest value `--sleep-merge` may set.
     */
    public static long sleepmerge = 5000;

    /**
     * Options are tested by short name but read by long name; both refer to the same registered
     * option, so either spelling on the command line works.
     */
    public void setConf(CommandLine cmdline) {
        // set zk servers
        if (cmdline.hasOption("z")) {
            connectionManager.setConfiguration("hbase.zookeeper.quorum",
                    cmdline.getOptionValue(ZOOKEEPERSERVER));
        }
        if (cmdline.hasOption("p")) {
            connectionManager.setConfiguration("hbase.zookeeper.property.clientPort",
                    cmdline.getOptionValue(ZOOKEEPERPORT));
        }
        if (cmdline.hasOption("n")) {
            connectionManager.setConfiguration("zookeeper.znode.parent",
                    cmdline.getOptionValue(ZOOKEEPERZNODE));
        }
        if (cmdline.hasOption("i")) {
            ignoreLastRunFailure = true;
        }
        if (cmdline.hasOption("f")) {
            forceovermerge = true;
        }
        if (cmdline.hasOption("s")) {
            // A non-numeric value makes `parseLong` throw `NumberFormatException`, which reaches
            // the generic catch in `main`: stack trace, then exit -1.
            long userinput = Long.parseLong(cmdline.getOptionValue(SLEEP_MERGE));
            // For example, `--sleep-merge 3000` exits here, while 8000 replaces the 5000 default.
            if (userinput < sleepmerge) {
                System.out.println("Sleep time between each merge can not be lower than " +
                    sleepmerge + " ms");
                System.exit(-1);

            }
            sleepmerge = userinput;
        }
    }

    /**
     * `usage` always exits, so this method returns only when both checks pass. The command match
     * here is case-sensitive even though the dispatch in `main` uses `equalsIgnoreCase`.
     */
    public void optValidate(CommandLine cmdline, Options options, String cmd) {

        String[] commands = useropt.split(" ");
        // the command must be a known one and a table name is required
        if ((cmd == null) || !Arrays.asList(commands).contains(cmd)) {
            usage(options);
        }
        if (!(cmdline.hasOption("t"))) {
            usage(options);
        }
    }

    /**
     * Prints help and ends the process with -1; it never returns to the caller.
     */
    public static void usage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("java -cp hbase-region-merger-1.1.2.jar:`hbase classpath`:"
                + " com.zenvatra.hbase.util.MRunner"
                + " [--zookeeper-server <comma seperated list>]"
                + " [--zookeeper-znode <znode>]"
                + " [--zookeeper-port <zk port>]"
                + " [--ignore-lastrun-failure]"
                + " [--sleep-merge <wait for next merge>]"
                + "--table-name <tablename|all>"
                + " --cmd <invokemerge|printmerge>", options);
        System.exit(-1);
    }

    public static void main(String[] args) {
        Options options = new Options();
        try {
            MRunner runner = new MRunner();
            CommandLineParser parser = new GnuParser();
            useropt = "invokemerge printmerge";
            options.addOption("z", ZOOKEEPERSERVER, true, "comma seperated zk server list, hbase.zookeeper.quorum");
            options.addOption("p", ZOOKEEPERPORT, true, "zookeeper port, hbase.zookeeper.property.clientPort");
            options.addOption("n", ZOOKEEPERZNODE, true, "zookeeper znode, zookeeper.znode.parent");
            options.addOption("t", TABLENAME, true, "table name,To specify all tables. \"--table-name all\"");
            options.addOption("s", SLEEP_MERGE, true, "wait for next merge");
            options.addOption("c", "cmd", true, "<" +useropt+ ">");
            options.addOption("i", IGNORE_LASTRUN_FAILURE, false, "To skip last-run failure");
            options.addOption("f", FORCE_OVERMERGE, false, "To force region-overmerge");
            // An unknown option or a missing option argument throws `ParseException`, which is
            // handled below by printing its message and then the usage text.
            CommandLine line = parser.parse(options, args);
            String tableName = line.getOptionValue(TABLENAME);
            String cmd = line.getOptionValue("cmd");
            runner.optValidate(line, options, cmd);
            // `setConf` must run before the admin below is built from the manager's configuration,
            // so the ZooKeeper settings are in place when the master is contacted.
            runner.setConf(line);

            HBaseAdmin admin = new HBaseAdmin(connectionManager.getHBaseConfiguration());
            if (!admin.isMasterRunning()) {
                System.out.println("Exiting Merger. Master is not running.");
                System.exit(-1);
            }
            // The table list is fetched on every path, but only the `printmerge all` branch reads
            // it.
            TableName[] tables = admin.listTableNames();
            // `optValidate` has already guaranteed that `cmd` is one of the two commands and that
            // `--table-name` was given, so neither value is null here.
            if (cmd.equalsIgnoreCase("printmerge") && tableName.equalsIgnoreCase("all")) {
                for (int i = 0; i < tables.length; i++) {
                    // `MOverview.run` prints a stack trace before rethrowing, so these four caught
                    // types show both a trace and an ERROR line. Any other exception leaves the
                    // loop and ends the whole run via the outer catch.
                    try {
                        tableName = tables[i].getNameAsString();
                        MOverview info = new MOverview(TableName.valueOf(tableName), connectionManager);
                        info.run();
                    } catch (TableNotEnabledException e) {
                        System.out.println("ERROR: " +e+ " continuing next.");
                    } catch (TableNotFoundException e) {
                        System.out.println("ERROR: " +e+ " continuing next.");
                    } catch (MinRegionException e) {
                        System.out.println("ERROR: " +e+ " continuing next.");
                    } catch (SystemTableException e) {
                        System.out.println("ERROR: " +e+ " continuing next.");
                    }
                }
                // The admin is closed only on the normal paths; every `System.exit` path skips
                // this.
                admin.close();
            } else if (cmd.equalsIgnoreCase("invokemerge") && tableName.equalsIgnoreCase("all")) {
                System.out.println("Stopping Merger. We don't recommend merger"
                        + " to be run for multiple tables simultaniously. Please"
                        + " run it one by one");
                System.exit(-1);
            } else {
                if (cmd.equalsIgnoreCase("printmerge")) {
                    MOverview info = new MOverview(TableName.valueOf(tableName), connectionManager);
                    info.run();
                } else {
                    // Validation allowed only two commands, so reaching this branch means
                    // `invokemerge` on a single named table.
                    MImpl merger = new MImpl(TableName.valueOf(tableName), connectionManager);
                    merger.run();
                }
                admin.close();
            }
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            usage(options);
        } catch (Exception e) {
            // for any other exceptions, log
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
