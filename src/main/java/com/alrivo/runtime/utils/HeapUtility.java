package com.alrivo.runtime.utils;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapUtility {

    /**
     * Logger reference
     */
    private static final Logger logger = LogManager.getLogger(HeapUtility.class);

    /**
     * Options MBean name
     */
    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

    /**
     * Dumps the heap to the specified file.
     * @param fileName file to contain the heap dump
     * @throws java.lang.Exception heap dumping failed
     */
    private static void dumpHeap(final String fileName) throws Exception {
        // get the MBean server
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        // find the HotSpot diagnostic MBean
        final HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(
                server, HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);

		// live=false to dump all objects, not just live
        bean.dumpHeap(fileName, false);
    }

    /**
     * Performs a single heap dump (avoiding dump pile-ups).
     *
     * @return true if the heap dump was performed.
     */
    public static synchronized boolean dumpHeap() {
        /*
         * The JVM name has the form "pid@hostname"; the part before '@' is the process id.
         */
        final String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        // Assumes the runtime name holds an '@'; without one indexOf returns -1 and substring
        // throws before the try block is reached.
        final String fileName = "heapdump_pid" + jvmName.substring(0, jvmName.indexOf('@')) + "_at" + System.currentTimeMillis() + ".hprof";

        try {
            // The file name is relative, so the dump lands in the working directory; a name reused
            // within the same millisecond makes the dump fail and return false.
            dumpHeap(fileName);
            logger.warn("Performed a heap dump: " + fileName);
            return true;
        } catch (Exception e) {
            logger.error("Heap dumping failed: " + fileName, e);
            return false;
        }
    }

	/**
	 * Performs a heap dump if the JVM was started with the
	 * -XX:+HeapDumpOnOutOfMemoryError flag turned on.
	 *
	 * @return true if the heap dump was executed.
	 */
	public static boolean dumpHeapConditional() {
		final List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();

		for (String arg : args) {
			// Matches the flag text exactly, ignoring case; a disabled
			// "-XX:-HeapDumpOnOutOfMemoryError" never triggers a dump.
			if (arg.equalsIgnoreCase("-XX:+HeapDumpOnOutOfMemoryError")) {
				return dumpHeap();
			}
		}
		/*
		 * If the flag is not on, a heap dump is not produced.
		 */
		return false;
	}

    /**
     * Performs a single explicit garbage collection (avoiding GC pile-ups).
     *
     * @return true if the request for a garbage collection was submitted.
     */
    public static synchronized boolean collectGarbage() {
		try {
            final Runtime rt = Runtime.getRuntime();

            long beforeGCMemoryMB = (rt.totalMemory() - rt.freeMemory());

            /*
             * Note that System.gc() is just a request to JVM to perform the garbage collection.
             */
			System.gc(); 

            long afterGCMemoryMB = (rt.totalMemory() - rt.freeMemory());
            // Used memory can rise across the request, so a negative difference is clamped to 0.
            // Example: 300 MB before and 100 MB after reports 200.
            long reclaimedMB = Math.max((beforeGCMemoryMB - afterGCMemoryMB) / 1024 / 1024, 0);

            logger.warn("Performed an explicit garbage collection, reclaimed memory: " + reclaimedMB + " MB");

			return true;
        } catch (Exception e) {
            logger.error("Garbage collection failed.", e);
            return    false;
		}
	}
}
