/*
 * Lets the user pick a Bluetooth device. It first sets the result to cancelled, then lists the
 * bonded devices. The scan button starts discovery, and a receiver adds each device found that is
 * not bonded. A tap stops discovery, returns the row's address with RESULT_OK and closes the
 * screen. onDestroy stops any scan and unregisters the receiver.
 */
package com.seltara.gemcode.arduinorc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and, after a scan, the devices found. Choosing one returns its
 * address in the result Intent under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private final BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    private ArrayAdapter<String> mDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set first, so leaving by Back returns RESULT_CANCELED, and the fragment then ignores the
        // result.
        setResult(Activity.RESULT_CANCELED);

        mDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        ListView devicesListView = findViewById(R.id.devices);
        devicesListView.setAdapter(mDevicesArrayAdapter);
        devicesListView.setOnItemClickListener(mDeviceClickListener);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mBtAdapter.startDiscovery();
                // The button hides after one press, so discovery is started only once per visit.
                v.setVisibility(View.GONE);
            }
        });
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        for (BluetoothDevice device : mBtAdapter.getBondedDevices())
            addDevice(device);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery runs on the adapter, not in this activity, so it is stopped here or it would
        // go on after the screen closes.
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private void addDevice(BluetoothDevice device) {
        // Each row is the name, a newline, then the address; the click listener relies on the
        // address being last.
        mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            mBtAdapter.cancelDiscovery();
            // The address is the last 17 characters of the row.
            String info = mDevicesArrayAdapter.getItem(position);
            Intent intent = new Intent();
            // A Bluetooth address is six two-digit hex pairs joined by five colons: 6 × 2 + 5 = 17
            // characters.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /** Adds each device a scan finds, unless it is already listed as paired. */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The found device arrives in EXTRA_DEVICE, and null is skipped.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED)
                addDevice(device);
        }
    };
}
