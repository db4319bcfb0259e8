/*
 * Only the scan mode and report delay can be set; the builder carries them into the constructor.
 * All other settings are fixed field values exposed through getters.
 */
package com.melvidor.neopopband.ble.scan.api;

/**
 * How a scan runs and reports. Results are reported for every match (callback type 1), from
 * legacy advertisements; a report delay above 0 batches them.
 */
public class ScanSettings {
    public static final int CALLBACK_TYPE_ALL_MATCHES = 1;

    private final int scanMode;
    private final long reportDelayMs;
    /**
     * These fields are the same for every instance, and the builder has no setter for any of them.
     */
    private final int callbackType = CALLBACK_TYPE_ALL_MATCHES;
    private final boolean legacyMode = true;
    private final boolean filteredReporting = false;
    private final long staleCheckDelayMs = 10000;
    /**
     * Ten seconds in nanoseconds, the same span as staleCheckDelayMs. The L suffix makes the
     * product 10,000,000,000 a long, which int arithmetic would overflow.
     */
    private final long staleTimeoutNanos = 10000L * 1000000L;

    private ScanSettings(int scanMode, long reportDelayMs) {
        this.scanMode = scanMode;
        this.reportDelayMs = reportDelayMs;
    }

    public int getScanMode() {
        return scanMode;
    }

    public long getReportDelayMs() {
        return reportDelayMs;
    }

    public int getCallbackType() {
        return callbackType;
    }

    public boolean isLegacyMode() {
        return legacyMode;
    }

    public boolean isFilteredReporting() {
        return filteredReporting;
    }

    public long getStaleCheckDelayMs() {
        return staleCheckDelayMs;
    }

    public long getStaleTimeoutNanos() {
        return staleTimeoutNanos;
    }

    public static class ScanSettingsBuilder {
        private int scanMode = 0;
        /**
         * Left at 0, results are delivered one by one, unbatched.
         */
        private long reportDelayMs = 0;

        public ScanSettingsBuilder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public ScanSettingsBuilder setReportDelay(long reportDelayMs) {
            this.reportDelayMs = reportDelayMs;
            return this;
        }

        /**
         * The scan session batches results itself, by the report delay, so the controller's
         * batching is never asked for and this flag changes nothing.
         */
        public ScanSettingsBuilder setUseHardwareBatching(boolean useHardwareBatching) {
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(scanMode, reportDelayMs);
        }
    }
}
