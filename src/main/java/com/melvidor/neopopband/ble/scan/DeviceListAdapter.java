/*
 * Backs a sectioned device list made of an optional bonded section and a discovered section. The
 * bonded section (title plus rows) appears only when bondedDevices is non-empty. The discovered
 * section's title is always present, and it shows a placeholder row when it has no devices. Scan
 * results arrive through addResults, which either appends a new DeviceItem or refreshes the name
 * and RSSI of an existing one in either list; clear() drops only discovered devices. getCount,
 * getItemViewType and getItem share the same position arithmetic, so changing one section's layout
 * means changing all three. getView picks one of three layouts by view type and reuses row views
 * through a ViewHolder tag.
 */
package com.melvidor.neopopband.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvidor.noepopband.R;
import com.melvidor.neopopband.ble.scan.api.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for the list containing bonded and discovered devices.
 */
public class DeviceListAdapter extends BaseAdapter {
    /**
     * Its emptiness decides whether the bonded section and its title appear at all.
     */
    private final ArrayList<DeviceItem> bondedDevices = new ArrayList<>();
    private final ArrayList<DeviceItem> discoveredDevices = new ArrayList<>();

    private final Context context;

    public DeviceListAdapter(final Context context) {
        this.context = context;
    }

    /**
     * Searches bonded devices before discovered ones and returns the first match, so a device
     * found in the bonded list is updated there.
     */
    private DeviceItem findDevice(final ScanResult scanResult) {
        for (final DeviceItem device : bondedDevices) {
            if (device.matches(scanResult))
                return device;
        }

        for (final DeviceItem device : discoveredDevices) {
            if (device.matches(scanResult))
                return device;
        }

        return null;
    }

    public void clear() {
        discoveredDevices.clear();
        notifyDataSetChanged();
    }

    /**
     * New devices only ever go to the discovered list. For known ones the name is replaced by the
     * scan record's name, or set to null when there is no scan record.
     */
    public void addResults(final List<ScanResult> results) {
        for (final ScanResult result : results) {
            final DeviceItem item = findDevice(result);
            if (item == null) {
                discoveredDevices.add(new DeviceItem(result));

                BluetoothDevice ble_device = result.getDevice();

                Log.d("jdoe", "New Device result : " + result.toString());
                Log.d("jdoe", "New Device ble device : " + ble_device.toString());
                Log.d("jdoe", "New Device ble device : " + ble_device.getType() +
                                ", Addr : " + ble_device.getAddress() +
                                ", name : " + ble_device.getName() +
                                "UUID : " +
                                ble_device.getUuids());

            } else {
                item.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                item.rssi = result.getRssi();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // View types are 0 for a title, 1 for a device row and 2 for the placeholder; these must
        // stay in line with getItemViewType and getView.
        return 3;
    }

    @Override
    public int getItemViewType(final int position) {
        if (position == 0)
            return 0; // first section title

        // Example with 2 bonded devices: position 0 is a title, positions 1–2 are rows, and
        // position 3 is the second title.
        if (!bondedDevices.isEmpty() && position == bondedDevices.size() + 1)
            return 0; // not bonded section title

        if (position == getCount() - 1 && discoveredDevices.isEmpty())
            return 2; // "no devices" placeholder

        return 1; // device row
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Only device rows can be clicked; titles and the placeholder cannot.
        return getItemViewType(position) == 1;
    }

    @Override
    public int getCount() {
        final int bondedOffset = bondedDevices.size() + 1; // +1 for the title
        // An empty bonded list contributes nothing, not even its title. Example: 2 bonded and 0
        // discovered gives 3 + 2 = 5 positions, while 0 bonded and 3 discovered gives 0 + 4 = 4.
        final int bondedCount = bondedOffset == 1 ? 0 : bondedOffset;
        final int discoveredOffset = discoveredDevices.isEmpty() ? 2 : discoveredDevices.size() + 1; // +1 for the title, +1 for the "no devices" string
        return bondedCount + discoveredOffset;
    }

    @Override
    public Object getItem(final int position) {
        final int bondedOffset = bondedDevices.size() + 1; // +1 for the title

        // Without bonded devices, position 0 is the discovered title and discovered rows start at
        // 1. With 2 bonded devices, position 4 maps to discovered index 0.
        if (bondedDevices.isEmpty()) {
            if (position == 0)
                return R.string.scanner_subtitle_not_bonded;
            else
                return discoveredDevices.get(position - 1);
        } else if (position == 0)
            return R.string.scanner_subtitle_bonded;
        else if (position < bondedOffset)
            return bondedDevices.get(position - 1);
        else if (position == bondedOffset)
            return R.string.scanner_subtitle_not_bonded;
        else
            return discoveredDevices.get(position - bondedOffset - 1);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);

        switch (getItemViewType(position)) {
            case 0:
                if (view == null)
                    view = inflater.inflate(R.layout.device_list_title, parent, false);

                final TextView titleView = (TextView) view;
                // getItem returns titles as string resource ids boxed as Integer, so the unboxing
                // cast relies on view type 0.
                final int titleResId = ((Integer) getItem(position)).intValue();
                titleView.setText(titleResId);
                break;
            case 2:
                if (view == null)
                    view = inflater.inflate(R.layout.device_list_empty, parent, false);
                break;
            default: {
                // The holder is created only when a row is inflated; recycled views reuse the tag
                // set here.
                if (view == null) {
                    view = inflater.inflate(R.layout.device_list_row, parent, false);
                    final ViewHolder holder = new ViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.name);
                    holder.addressView = (TextView) view.findViewById(R.id.address);
                    holder.rssiView = (ImageView) view.findViewById(R.id.rssi);
                    view.setTag(holder);
                }

                final DeviceItem item = (DeviceItem) getItem(position);
                final ViewHolder holder = (ViewHolder) view.getTag();
                final String name = item.name;
                holder.nameView.setText(name != null ? name : context.getString(R.string.not_available));
                holder.addressView.setText(item.device.getAddress());

                if (item.bonded && item.rssi == -1000) {
                    holder.rssiView.setVisibility(View.GONE);
                } else {
                    // Maps rssi from -127 up to 20 onto image level 0 to 100, e.g. -60 gives 67 /
                    // 147 ≈ 0.456, which is level 45.
                    final float ratio = (item.rssi + 127.0f) / (127.0f + 20.0f);
                    final int level = (int) (ratio * 100.0f);
                    holder.rssiView.setImageLevel(level);
                    holder.rssiView.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    private class ViewHolder {
        private TextView nameView;
        private TextView addressView;
        private ImageView rssiView;
    }
}
