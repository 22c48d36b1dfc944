package it.infofactory.checkup.myaudio.bluetooth;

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
import android.widget.TextView;

/**
 * Lists the paired devices and those that a scan finds. A pick returns RESULT_OK with the
 * device's address in {@link #EXTRA_DEVICE_ADDRESS}.
 */
public class DeviceListActivity extends Activity {

    /**
     * Return Intent extra
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        mDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.message);
        ListView deviceListView = new ListView(this);
        deviceListView.setAdapter(mDevicesArrayAdapter);
        deviceListView.setOnItemClickListener(mDeviceClickListener);
        setContentView(deviceListView);

        // Register for broadcasts when a device is discovered
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    /**
     * The address is the last 17 characters of the row.
     */
    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            mBtAdapter.cancelDiscovery();
            String info = ((TextView) v).getText().toString();
            String address = info.substring(info.length() - 17);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Adds each found device that is not paired already.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };
}
