/*
 * Supplies one process-wide BLE scanner chosen by Android API level, plus ScanSession, the
 * per-scan bookkeeping that subclasses feed raw results into. A session decides at construction
 * how results are delivered. They can be reported one by one at once, collected and flushed every
 * report delay, or tracked per address to raise first-match (type bit 2) and match-lost (type bit
 * 4) events. Callbacks run on the main looper through the shared handler: most are posted, and the
 * periodic flush and stale check call the callback directly because those runnables already run
 * there. cancel() must be called when a scan ends, because the flush and stale-check runnables
 * otherwise keep rescheduling themselves.
 */
package com.melvidor.neopopband.ble.scan;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melvidor.neopopband.ble.scan.api.ScanCallback;
import com.melvidor.neopopband.ble.scan.api.ScanFilter;
import com.melvidor.neopopband.ble.scan.api.ScanResult;
import com.melvidor.neopopband.ble.scan.api.ScanSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BleScanner {
    /**
     * Main-looper handler shared by every callback post and by the periodic flush and stale-check
     * timers of all sessions.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static BleScanner instance;

    BleScanner() {}

    /**
     * Creates the instance lazily on the first call: API M and above gets MarshmallowScanner,
     * Lollipop up to M gets LollipopScanner, and older versions get LegacyScanner. Later calls
     * return the cached object.
     */
    public static BleScanner getInstance() {
        if (instance != null)
            return instance;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (instance = new MarshmallowScanner());
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return (instance = new LollipopScanner());
        }
        else {
            return (instance = new LegacyScanner());
        }
    }

    /**
     * Reports the error asynchronously on the main looper rather than on the calling thread.
     */
    private void notifyError(final ScanCallback callback, final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFailed(errorCode);
            }
        });
    }

    public abstract void stopScan(ScanCallback callback);

    /**
     * Null settings or callback are rejected before anything starts. Any exception from the
     * subclass start is printed and rethrown as IllegalStateException with the same fixed message,
     * whatever the real cause was.
     */
    public void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        if (settings == null || callback == null)
            throw new IllegalArgumentException("settings or callback is null");

        try {
            startScanImpl(filters, settings, callback);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new IllegalStateException("BT Adapter is not turned ON");
        }
    }

    abstract void startScanImpl(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback);

    class ScanSession {
        private final List<ScanFilter> filters;
        private final ScanSettings settings;
        private final ScanCallback callback;
        private StaleChecker staleChecker;

        private final Map<String, ScanResult> seenDevices;
        private final List<ScanResult> batchedResults;
        private final List<String> batchedAddresses;

        /**
         * Flushes, then reschedules itself with the same delay. It stops only when cancel()
         * removes it from the handler.
         */
        private final Runnable periodicTask = new Runnable() {
            @Override
            public void run() {
                flushBatch();
                BleScanner.this.handler.postDelayed(this, settings.getReportDelayMs());
            }
        };

        ScanSession(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            this.filters = filters;
            this.settings = settings;
            this.callback = callback;

            // callback type 1 reports every match; other types need the set of seen devices
            if (settings.getCallbackType() != ScanSettings.CALLBACK_TYPE_ALL_MATCHES && !settings.isLegacyMode())
                this.seenDevices = new HashMap<>();
            else
                this.seenDevices = null;

            // With a delay of, say, 5000 ms, the first flush runs 5 s after the session is created
            // and then every 5 s after that.
            long reportDelay = settings.getReportDelayMs();

            if (reportDelay > 0) {
                this.batchedResults = new ArrayList<>();
                this.batchedAddresses = new ArrayList<>();
                BleScanner.this.handler.postDelayed(this.periodicTask, reportDelay);
            }
            else {
                this.batchedResults = null;
                this.batchedAddresses = null;
            }
        }

        private void notifyBatch(final List<ScanResult> results) {
            BleScanner.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onBatchScanResults(results);
                }
            });
        }

        // reports 2 (first match) when found, 4 (match lost) otherwise
        private void notifyMatchChange(final boolean found, final ScanResult result) {
            BleScanner.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (found)
                        callback.onScanResult(2, result);
                    else
                        callback.onScanResult(4, result);
                }
            });
        }

        /**
         * Returns true as soon as any filter matches; an empty list gives false. onResult never
         * reaches this method with a null list because it checks for null first.
         */
        private boolean matchesFilters(ScanResult result) {
            if (filters != null) {
                for (ScanFilter filter : filters) {
                    if (filter.matches(result))
                        return true;
                }
                return false;
            }

            return false;
        }

        private void notifyFound(final ScanResult result) {
            BleScanner.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            });
        }

        /**
         * Removes the self-rescheduling runnables and forgets seen devices, so a later result
         * would be treated as a first match again.
         */
        void cancel() {
            if (batchedResults != null)
                BleScanner.this.handler.removeCallbacks(periodicTask);

            if (seenDevices != null)
                seenDevices.clear();

            if (staleChecker != null) {
                BleScanner.this.handler.removeCallbacks(staleChecker);
                staleChecker = null;
            }
        }

        void reportError(int errorCode) {
            notifyError(callback, errorCode);
        }

        /**
         * Routes a result that passes the filters: per-address tracking takes precedence when
         * seenDevices exists, then batching when there is a report delay, otherwise an immediate
         * all-matches report.
         */
        void onResult(ScanResult result) {
            if (filters == null || matchesFilters(result)) {
                String address = result.getDevice().getAddress();

                if (seenDevices != null) {
                    // put returns the previous entry, so null means the address is new and a
                    // first-match event is due. Replacing the entry also refreshes the timestamp
                    // that StaleChecker compares.
                    ScanResult oldScanResult = seenDevices.put(address, result);
                    if ((oldScanResult == null) && (settings.getCallbackType() & 2) > 0) {
                        notifyMatchChange(true, result);
                    }
                    // The stale checker is created on the first tracked result only, and later
                    // results see it non-null.
                    if ((settings.getCallbackType() & 4) > 0 && staleChecker == null) {
                        this.staleChecker = new StaleChecker();
                        BleScanner.this.handler.postDelayed(staleChecker, settings.getStaleCheckDelayMs());
                    }
                }
                else if (settings.getReportDelayMs() > 0) {
                    // Locks the same list as flushBatch. The address list keeps one result per
                    // device in each flush window, and the first one received wins.
                    synchronized (batchedResults) {
                        if (!batchedAddresses.contains(address)) {
                            batchedResults.add(result);
                            batchedAddresses.add(address);
                        }
                    }
                }
                else
                    notifyFound(result);
            }
        }

        void deliver(List<ScanResult> results, boolean fromCache) {
            // Filtering is skipped when the results come from the cache and the settings say
            // reporting is already filtered; with null filters the results pass through unchanged.
            if (filters != null && (!fromCache || !settings.isFilteredReporting())) {
                List<ScanResult> filtered = new ArrayList<>();

                for (ScanResult result : results) {
                    if (matchesFilters(result))
                        filtered.add(result);
                }

                results = filtered;
            }

            notifyBatch(results);
        }

        ScanSettings getSettings() {
            return  this.settings;
        }

        List<ScanFilter> getFilters() {
            return this.filters;
        }

        ScanCallback getCallback() {
            return this.callback;
        }

        void flushBatch() {
            // Calls the callback directly rather than posting, because it runs from periodicTask
            // on the main looper. It is called even when nothing was collected.
            if (batchedResults != null) {
                synchronized (batchedResults) {
                    callback.onBatchScanResults(batchedResults);
                    batchedResults.clear();
                    batchedAddresses.clear();
                }
            }
        }

        /**
         * Runs on the main looper every stale-check delay once started. It collects entries first
         * and removes them afterwards so that seenDevices is not changed while it is being
         * iterated.
         */
        private class StaleChecker implements Runnable {
            private final List<ScanResult> staleDevices = new ArrayList<>();

            @Override
            public void run() {
                long now = SystemClock.elapsedRealtimeNanos();

                for (ScanResult result : seenDevices.values()) {
                    // Example: with a 10 s timeout and now at 50 s, any device last seen before 40
                    // s is removed and reported as lost.
                    if (result.getTimestampNanos() < now - settings.getStaleTimeoutNanos()) {
                        staleDevices.add(result);
                    }
                }

                if (!staleDevices.isEmpty()) {
                    for (ScanResult result : staleDevices) {
                        seenDevices.remove(result.getDevice().getAddress());
                        notifyMatchChange(false, result);
                    }
                    staleDevices.clear();
                }

                BleScanner.this.handler.postDelayed(staleChecker, settings.getStaleCheckDelayMs());
            }
        }
    }
}
