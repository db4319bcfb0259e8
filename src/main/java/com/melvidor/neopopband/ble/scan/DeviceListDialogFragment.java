/*
 * Shows a dialog that scans for Bluetooth LE devices advertising a given service UUID, lists them,
 * and lets the user pick one. startScan checks location permission, clears the list, starts the
 * shared BleScanner with a service-UUID filter, and posts a task that stops the scan five seconds
 * later. Batched results are added to a DeviceListAdapter created in onCreateDialog. A single
 * button cancels the dialog while a scan runs and starts a new scan when idle. The hosting
 * Activity must implement OnDeviceChosenListener, which receives either the chosen device or the
 * cancellation.
 */
package com.melvidor.neopopband.ble.scan;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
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
 * Dialog fragment listing the scanned devices.
 */
public class DeviceListDialogFragment extends DialogFragment {
    /**
     * Set in onAttach, which throws if the Activity does not implement the interface, so later
     * calls can rely on it.
     */
    private OnDeviceChosenListener listener;
    /**
     * Created with the fragment, so it posts to the Looper of the thread that constructed it; the
     * stop task runs there.
     */
    private final Handler handler = new Handler();
    private BluetoothAdapter bluetoothAdapter;
    private ParcelUuid serviceUuid;
    // Whether a scan is in progress.
    private boolean scanning = false;

    private DeviceListAdapter deviceAdapter;
    private Button cancelButton;

    /**
     * Only batched results reach the list; single results and failures do nothing.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // deviceAdapter is created in onCreateDialog before the first scan starts, so it is
            // set when a batch arrives.
            deviceAdapter.addResults(results);
        }
        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * Interface OnDeviceChosenListener, implemented by the hosting Activity.
     */
    public interface OnDeviceChosenListener {
        /**
         * Called by the fragment when a BLE device is selected.
         *
         * @param device the device
         * @param name   the device name
         */
        void onDeviceSelected(BluetoothDevice device, String name);

        /**
         * Called by the fragment when the dialog is cancelled.
         */
        void onScanCancelled();

    }

    /**
     * Posted by startScan to end the scan after five seconds. If the user already stopped the
     * scan, it does nothing.
     */
    private Runnable stopTaskRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanning)
                stopScan();
        }
    };

    /**
     * Without coarse location permission, this only asks for location permission under request
     * code 34 and returns. onRequestPermissionsResult calls it again once the permission is
     * granted.
     */
    private void startScan() {
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 34);
        } else {
            // Clearing first means each scan shows only the devices seen during that run. The
            // button reads cancel for as long as the scan lasts.
            deviceAdapter.clear();
            cancelButton.setText(R.string.cancel);

            BleScanner scanner = BleScanner.getInstance();
            ScanSettings settings = new ScanSettings.ScanSettingsBuilder().setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000L).setUseHardwareBatching(false).build();
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            filters.add(new ScanFilter.ScanFilterBuilder().setServiceUuid(serviceUuid).build());
            scanner.startScan(filters, settings, scanCallback);
            scanning = true;
            // Five seconds later stopTaskRunnable runs on the handler's thread and ends the scan
            // if it is still on.
            handler.postDelayed(stopTaskRunnable, 1000 * 5); // 5 secs.
        }
    }

    /**
     * Does nothing when no scan is running, so repeated calls from the stop task, an item click
     * and onDestroyView have no further effect. When it does stop a scan, the button text returns
     * to scan.
     */
    private void stopScan() {
        if (scanning) {
            cancelButton.setText(R.string.scan);

            BleScanner scanner = BleScanner.getInstance();
            scanner.stopScan(scanCallback);
            scanning = false;
        }
    }

    private void resetScan() {
    }


    /**
     * The UUID goes into the argument bundle so it is kept when the fragment is re-created. A null
     * UUID leaves the key out, and serviceUuid then stays null in onCreate.
     */
    public static DeviceListDialogFragment newInstance(UUID serviceUuid) {
        DeviceListDialogFragment fragment = new DeviceListDialogFragment();
        Bundle args = new Bundle();
        if (serviceUuid != null) {
            args.putParcelable("param_uuid", new ParcelUuid(serviceUuid));
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only request code 34 is handled. A grant of the first requested permission starts the scan;
     * any other outcome shows a toast, including an empty result array from an interrupted
     * request.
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
     * Throws a ClassCastException straight away if the Activity does not implement the listener,
     * instead of failing later on first use.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnDeviceChosenListener) activity;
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
        }
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) this.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Builds the list with an empty-state view and a fresh DeviceListAdapter, and wires the item
     * clicks and the toggle button. A scan starts only on first creation; after a state restore
     * the user must press the button to scan again.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View rootView;
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_scan_list, null);
        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        listView.setAdapter(deviceAdapter = new DeviceListAdapter(getActivity()));
        builder.setTitle(R.string.scanner_title);
        builder.setView(rootView);
        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The scan is stopped and the dialog dismissed before the listener is told which
                // device was picked.
                stopScan();
                dialog.dismiss();

                final DeviceItem item = (DeviceItem) deviceAdapter.getItem(position);

                // Notify listener
                listener.onDeviceSelected(item.device, item.name);
            }
        });
        cancelButton = (Button) rootView.findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // While scanning, the button cancels the dialog, which reaches onCancel and the
                // listener. When idle, its text reads scan and pressing it starts a new scan.
                if (v.getId() == R.id.action_cancel) {
                    if (scanning) {
                        dialog.cancel();
                    } else {
                        startScan();
                    }
                }
            }
        });
        resetScan();

        if (savedInstanceState == null) {
            startScan();
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Ends any running scan when the view goes away, so results stop being added to an adapter
        // whose list is gone.
        stopScan();
        super.onDestroyView();
    }

    /**
     * Runs whenever the dialog is cancelled, whether by the cancel button or by the system, and
     * tells the listener each time.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onScanCancelled();
    }
}
