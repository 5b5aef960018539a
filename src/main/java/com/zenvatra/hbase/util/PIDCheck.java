/*
 * Reports the current JVM's start time, process id and host, taken by splitting the
 * `RuntimeMXBean` name at `@`. It also checks whether a given process id is alive by running `ps
 * -p` and scanning the output.
 */
package com.zenvatra.hbase.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PIDCheck {
    private static final Log LOG = LogFactory.getLog(PIDCheck.class.getName());
    //get JVM start time
    public static long getStartTime(){
        return ManagementFactory.getRuntimeMXBean().getStartTime();
    }

    //get JVM PID
    public static String getJVMPid(){
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        // A name with no `@` is returned whole, while `getJVMHostname` would then throw
        // `ArrayIndexOutOfBoundsException` on index 1.
        return jvmName.split("@")[0];
    }

    //get JVM hostname
    public static String getJVMHostname(){
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        return jvmName.split("@")[1];
    }

    //checks if PID is running
    public boolean isRunning(String pid) {
        String command =  "ps -p " + pid.trim();
        String pidLine = null;
        try {
            Runtime rt = Runtime.getRuntime();
            Process pr = rt.exec(command);
            InputStreamReader isr = new InputStreamReader(pr.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            while ((pidLine = br.readLine()) != null) {
                // A line matches when it holds the pid followed by a space; for pid 123, the line
                // "  123 ?  00:00:01 java" matches, and the header line does not.
                if (pidLine.contains(pid + " ")) return true;
            }
            return false;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            LOG.warn("Ignoring. Got exception while executing PID-Check command " + command + "\n" +e.getMessage() );
            // Any failure to run or read `ps` is reported as running.
            return true;
        }
    }
}
