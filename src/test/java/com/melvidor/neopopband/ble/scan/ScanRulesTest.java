/*
 * Checks the scan layer against Robolectric's Bluetooth shadows: ScanFilter matching on
 * advertisement bytes parsed by ScanRecord, BleScanner turning single results into one batch per
 * report window, and the rows DeviceListAdapter shows. The session test builds an AppHost first,
 * because that clears BleScanner's singleton and switches the shadow adapter on.
 */
package com.melvidor.neopopband.ble.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.melvidor.neopopband.ble.common.BleConstants;
import com.melvidor.neopopband.ble.scan.api.ScanCallback;
import com.melvidor.neopopband.ble.scan.api.ScanFilter;
import com.melvidor.neopopband.ble.scan.api.ScanRecord;
import com.melvidor.neopopband.ble.scan.api.ScanResult;
import com.melvidor.neopopband.ble.scan.api.ScanSettings;
import com.melvidor.neopopband.stubs.AppHost;
import com.melvidor.neopopband.stubs.BandStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules the scan rests on: service UUID filtering, batching per window, the list's sections. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
    private static final ScanFilter BAND = new ScanFilter.ScanFilterBuilder()
            .setServiceUuid(new ParcelUuid(BleConstants.SERVICE_UUID)).build();

    /**
     * Takes the advertisement as ints so that bytes above 0x7F read plainly; the cast keeps the
     * low eight bits, so 0xF0 becomes -16.
     */
    private static ScanResult result(String address, int rssi, int... adv) {
        byte[] bytes = new byte[adv.length];
        for (int i = 0; i < adv.length; i++)
            bytes[i] = (byte) adv[i];
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, 0);
    }

    @Test
    public void filterMatchesTheAdvertisedServiceUuidIn16Or128BitForm() {
        assertTrue(BAND.matches(result("00:00:00:00:00:01", -50, 2, 1, 6, 5, 3, 0x0F, 0x18, 0xF0, 0xFF)));
        assertTrue(BAND.matches(result("00:00:00:00:00:02", -50, 17, 0x07,
                0xFB, 0x34, 0x9B, 0x5F, 0x80, 0, 0, 0x80, 0, 0x10, 0, 0, 0xF0, 0xFF, 0, 0)));
        assertFalse(BAND.matches(result("00:00:00:00:00:03", -50, 3, 0x03, 0x0F, 0x18)));
        // A structure that runs past the end is not read.
        assertFalse(BAND.matches(result("00:00:00:00:00:04", -50, 0x09, 0x03, 0xF0, 0xFF)));
        // A result with no ScanRecord must neither match a UUID filter nor throw.
        assertFalse(BAND.matches(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:05"), null, -50, 0)));
        // A filter with no service UUID set puts no condition on the record.
        assertTrue(new ScanFilter.ScanFilterBuilder().build().matches(result("00:00:00:00:00:06", -50, 2, 1, 6)));
    }

    @Test
    public void sessionReportsOneResultPerAddressEachWindowAndNothingAfterStop() {
        // Only its side effects are needed: Bluetooth on, location granted and BleScanner's
        // singleton cleared.
        new AppHost(true, true);
        BandStandIn band = new BandStandIn("C4:7F:51:00:00:01", "MELVIDOR-BLE").start();
        BandStandIn other = new BandStandIn("C4:7F:51:00:00:02", "MELVIDOR-BLE-M").start();
        final List<List<ScanResult>> batches = new ArrayList<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                batches.add(new ArrayList<>(results));
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        };
        // With a 1000 ms report delay, results arrive only through onBatchScanResults, which is
        // why onScanResult stays empty.
        ScanSettings settings = new ScanSettings.ScanSettingsBuilder().setReportDelay(1000L).build();
        BleScanner.getInstance().startScan(Collections.singletonList(BAND), settings, callback);
        // Both bands tick every 500 ms on the main looper; switching band off at 900 ms leaves
        // only other advertising in the second window.
        AppHost.idle(900);
        band.advertising = false;
        AppHost.idle(100);
        // Both bands advertised twice in the first window.
        assertEquals(1, batches.size());
        // Four results collapse to one per address, with band first because its tick was posted
        // first.
        assertEquals(2, batches.get(0).size());
        assertEquals(band.device, batches.get(0).get(0).getDevice());
        assertEquals(other.device, batches.get(0).get(1).getDevice());
        AppHost.idle(1000);
        assertEquals(1, batches.get(1).size());

        BleScanner.getInstance().stopScan(callback);
        // stopScan must take the scan off the shadow scanner; otherwise BandStandIn, which feeds
        // every active scan, would keep delivering.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // Two more windows pass with no batch, so stopping also ends the pending reports.
        AppHost.idle(2000);
        assertEquals(2, batches.size());
    }

    @Test
    public void adapterShowsTitlePlaceholderOrRowsAndUpdatesAKnownDevice() {
        // With no device, the list holds the title row (type 0) and a placeholder (type 2) that
        // cannot be clicked.
        DeviceListAdapter adapter = new DeviceListAdapter(RuntimeEnvironment.getApplication());
        assertEquals(2, adapter.getCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(1));
        assertFalse(adapter.isEnabled(1));

        int[] adv = {5, 0x09, 'B', 'A', 'N', 'D'};
        // Two devices replace the placeholder: the title plus two rows of type 1 make 3.
        adapter.addResults(List.of(result("00:00:00:00:00:01", -70, adv), result("00:00:00:00:00:02", -80, adv)));
        assertEquals(3, adapter.getCount());
        assertEquals(1, adapter.getItemViewType(2));
        assertTrue(adapter.isEnabled(1));
        // The same address updates its row in place; the name becomes null because this record has
        // none and the old name is not kept.
        adapter.addResults(List.of(result("00:00:00:00:00:01", -40, 2, 1, 6)));
        assertEquals(3, adapter.getCount());
        DeviceItem first = (DeviceItem) adapter.getItem(1);
        assertEquals(-40, first.rssi);
        assertEquals(null, first.name);

        adapter.clear();
        assertEquals(2, adapter.getCount());
    }
}
