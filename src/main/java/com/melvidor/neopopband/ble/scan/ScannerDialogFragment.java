/*
 * Shows an indeterminate progress dialog while scanning for one Bluetooth LE device with a known
 * address among devices that advertise a given service UUID. startScan checks location permission,
 * starts the shared BleScanner with a service-UUID filter and posts a ten-second timeout. Each
 * batch is searched for the target address. A match stops the scan, closes the progress dialog and
 * reports the address and name to the hosting Activity, which must implement
 * OnDeviceSelectedListener. The timeout, the back key and cancellation report a timeout or a
 * cancelled scan instead, and dismissProgress is the shared teardown for every one of these paths.
 */
package com.melvidor.neopopband.ble.scan;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.melvidor.neopopband.ble.scan.api.ScanCallback;
import com.melvidor.neopopband.ble.scan.api.ScanFilter;
import com.melvidor.neopopband.ble.scan.api.ScanResult;
import com.melvidor.neopopband.ble.scan.api.ScanSettings;
import com.melvidor.noepopband.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The type Scanner dialog fragment.
 */
public class ScannerDialogFragment extends DialogFragment {
    /**
     * Set in onAttach, which throws if the Activity does not implement the interface.
     */
    private OnDeviceSelectedListener listener;
    private ProgressDialog progressDialog = null;
    /**
     * Created with the fragment, so the timeout runs on the Looper of the thread that constructed
     * it.
     */
    private final Handler handler = new Handler();
    private BluetoothAdapter bluetoothAdapter;
    private ParcelUuid serviceUuid;
    /**
     * Target device address, compared ignoring case in onDevicesFound. It is read only when a UUID
     * was also supplied; otherwise it stays null and no device can match.
     */
    private String address;
    // Whether a scan is in progress.
    private boolean scanning = false;

    /**
     * Only batched results are searched; single results and failures do nothing.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            onDevicesFound(results);
        }
        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * Interface OnDeviceSelectedListener, implemented by the hosting Activity.
     */
    public interface OnDeviceSelectedListener {
        /**
         * Called by the fragment when the device with the requested address has been found.
         *
         * @param address the address
         * @param name    the device name
         */
        void onDeviceSelected(String address, String name);

        /**
         * Called by the fragment when the scan is cancelled.
         */
        void onScanCancelled();

        /**
         * Called by the fragment when a BLE device is not selected because scan timeout expired.
         * Please note that when this method is called the scan has been already stopped.
         */
        void onScanTimeout();
    }

    /**
     * The type Stop scanning runnable.
     */
    private Runnable stopScanningRunnable = new Runnable() {
        // Fires ten seconds after startScan. If the scan is still running, it tears down through
        // dismissProgress and reports a timeout. If a device was already found or the user
        // cancelled, scanning is already false and nothing happens.
        @Override
        public void run() {
            if (scanning) {
                dismissProgress();

                if (listener != null) {
                    listener.onScanTimeout();
                }
            }
        }
    };

    /**
     * Without coarse location permission, this only asks for it under request code 34 and returns;
     * onRequestPermissionsResult calls it again once the permission is granted.
     */
    private void startScan() {
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 34);
        } else {
            BleScanner scanner = BleScanner.getInstance();
            ScanSettings settings = new ScanSettings.ScanSettingsBuilder().setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000L).setUseHardwareBatching(false).build();
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            filters.add(new ScanFilter.ScanFilterBuilder().setServiceUuid(serviceUuid).build());
            scanner.startScan(filters, settings, scanCallback);
            scanning = true;
            // Ten seconds later stopScanningRunnable decides between a timeout and a no-op, based
            // on whether scanning is still true.
            handler.postDelayed(stopScanningRunnable, 1000 * 10); // 10 secs.
        }
    }

    private void stopScan() {
        // This guard makes stopScan idempotent. It is reached from dismissProgress, the timeout
        // runnable and onDestroyView(), often more than once.
        if (scanning) {
            BleScanner scanner = BleScanner.getInstance();
            scanner.stopScan(scanCallback);
            scanning = false;
        }
    }



    /**
     * New instance scanner dialog fragment.
     *
     * @param serviceUuid the service uuid
     * @param address     the address of the device to look for
     * @return the scanner dialog fragment
     */
    public static ScannerDialogFragment newInstance(UUID serviceUuid, String address) {
        // Both values are stored only when serviceUuid is not null. A null UUID leaves the bundle
        // empty, so onCreate reads neither value and address stays null.
        ScannerDialogFragment fragment = new ScannerDialogFragment();
        Bundle args = new Bundle();
        if (serviceUuid != null) {
            args.putParcelable("param_uuid", new ParcelUuid(serviceUuid));
            args.putString("param_address", address);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Dismiss the progress dialog and stop scanning
     */
    public void dismissProgress() {
        // Stops the scan first, then closes and forgets the dialog. Both steps check their own
        // state, so repeated calls from several paths do nothing after the first.
        stopScan();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Only request code 34 is handled. A granted first permission starts the scan; a refusal or an
     * empty result array shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 34: { // Location Permission 요청
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                } else {
                    Toast.makeText(this.getActivity(), R.string.no_required_permission,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Throws a ClassCastException straight away when the Activity does not implement the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnDeviceSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDeviceSelectedListener");
        }
    }

    /**
     * getArguments must not be null here; newInstance always sets a bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args.containsKey("param_uuid")) {
            serviceUuid = args.getParcelable("param_uuid");
            address = args.getString("param_address");
        }
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) this.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Walks the batch in order and acts only on the first result whose address equals the target,
     * ignoring case. After a match it tears down and breaks out, so later results in the same
     * batch are not examined.
     */
    public void onDevicesFound(List<ScanResult> results) {
        for (ScanResult result : results) {
            BluetoothDevice device = result.getDevice();
            Log.d("ScannerFragment", "checkDeviceAddress : " + device.getAddress() + ", Find address : " + address);
            if(!device.getAddress().equalsIgnoreCase(address)) {
                continue;
            }
            // Teardown happens before notifying. Scanning is then false, so the pending timeout
            // becomes a no-op instead of also reporting a timeout.
            dismissProgress();

            // Notify listener
            if (listener != null) {
                listener.onDeviceSelected(device.getAddress(), device.getName());
            }
            break;
        }
    }

    /**
     * Any progress dialog left from an earlier call is torn down first, which also stops a running
     * scan, before a new one is built.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (progressDialog != null) {
            dismissProgress();
        }

        // Create the progress dialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.scanning));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // Consumes the back key: it tears down, reports a cancelled scan directly, and returns
        // true so the dialog does not handle that key itself.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    dismissProgress();
                    if (listener != null) {
                        listener.onScanCancelled();
                    }
                    return true;
                }
                return false;
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismissProgress();
            }
        });

        // Only first creation starts a scan and its timeout. After a state restore the progress
        // dialog shows with no scan running.
        if (savedInstanceState == null) {
            startScan();
        }

        return progressDialog;
    }

    @Override
    public void onDestroyView() {
        // Ends any running scan when the view is destroyed; after a match, timeout or cancel,
        // stopScan's guard makes this a no-op.
        stopScan();
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reports cancellation each time the dialog is cancelled. onAttach guarantees that
        // listener is set by this point.
        listener.onScanCancelled();
    }
}
