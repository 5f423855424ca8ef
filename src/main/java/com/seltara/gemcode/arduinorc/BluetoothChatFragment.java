/*
 * Runs the Bluetooth half of the console: it creates a BluetoothChatService once Bluetooth is on,
 * and reads the service's events through mHandler on the main thread. If Bluetooth is off, onStart
 * asks the system to turn it on, and onActivityResult builds the service once the user agrees. The
 * activity passes on its menu items. Choosing "connect" opens DeviceListActivity, and the address
 * it returns goes to the service's connect. mHandler keeps the subtitle and the conversation list
 * current. It sends received text on to MainActivity by its prefix, and onDestroy stops the
 * service.
 */
package com.seltara.gemcode.arduinorc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The console's Bluetooth side: shows the conversation with the other phone, keeps the link
 * service running while the tab lives, and routes what the other phone sends.
 */
public class BluetoothChatFragment extends Fragment {
    /**
     * Only used to tell the two results apart in onActivityResult, so the two values just need to
     * differ.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    /** Set while the serial port to the Arduino is open; lines from the other phone then go to it. */
    public static boolean bArduinoConnected = false;

    /**
     * Null until onViewCreated runs; each row is one chunk that was sent or received, written as
     * "Me:  text" or "name:  text".
     */
    public ArrayAdapter<String> mConversationArrayAdapter;

    private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Stays null until setupChat; onStart and onActivityResult test for null, so one service is
     * made and a connect choice is dropped if there is none.
     */
    private BluetoothChatService mChatService = null;
    /**
     * Set by MESSAGE_DEVICE_NAME; the service reports the name before it changes state to
     * connected, so the subtitle and the READ rows can use it.
     */
    private String mConnectedDeviceName = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The rows use the R.layout.message layout and appear in the list with id "in".
        mConversationArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.message);
        ((ListView) view.findViewById(R.id.in)).setAdapter(mConversationArrayAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service is not built here; it waits for onActivityResult with RESULT_OK. If the user
        // declines, no service exists, and sendMessage only shows its toast.
        if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else if (mChatService == null) {
            setupChat();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping cancels whichever link thread is running and reports STATE_NONE to the handler.
        if (mChatService != null)
            mChatService.stop();
    }

    private void setupChat() {
        // The service posts state changes, reads, writes, the device name and toasts to this
        // handler.
        mChatService = new BluetoothChatService(mHandler);
        // Starts listening, so the other phone can connect in before any device is chosen here.
        mChatService.start();
    }

    /** Writes the text to the other phone, or shows a toast when there is no link. */
    public void sendMessage(String message) {
        // Nothing is queued when there is no link; the text is dropped once the toast is shown.
        if (mChatService == null || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty string is skipped, so it never adds a blank "Me:" row.
        if (message.length() > 0)
            mChatService.write(message.getBytes());
    }

    /** Handles the Bluetooth menu items; the activity hands on every item but its own. */
    public boolean onMyOptionsItemSelected(MenuItem item) {
        // Returns true for the two Bluetooth items so the activity stops there; any other item
        // returns false.
        switch (item.getItemId()) {
            case R.id.connect_scan:
                startActivityForResult(new Intent(getActivity(), DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
                return true;
            case R.id.discoverable:
                // Asks only when the phone is not already connectable and discoverable; either way
                // the item counts as handled.
                if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    // The duration is in seconds, so the phone stays visible for five minutes.
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                    startActivity(discoverableIntent);
                }
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel or refusal skips both branches. The enable request can come back with null
        // data, which is why only the connect branch reads the Intent.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == REQUEST_ENABLE_BT) {
            setupChat();
        } else if (requestCode == REQUEST_CONNECT_DEVICE && mChatService != null) {
            String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            // connect cancels the listener, moves the service to STATE_CONNECTING and tries the
            // chosen device on a new thread.
            mChatService.connect(mBluetoothAdapter.getRemoteDevice(address));
        }
    }

    private void setStatus(CharSequence subTitle) {
        // The handler can run while the activity is leaving, so a missing activity or action bar
        // just skips the subtitle.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setSubtitle(subTitle);
    }

    /**
     * Takes the link service's reports on the UI thread. What the other phone sends is routed:
     * time stamps are echoed or measured, monitor lines shown, and the rest, while the Arduino is
     * connected, written to it.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The fragment must be hosted by MainActivity; a message that arrives after detach
            // finds null and is dropped.
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null)
                return;
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothChatService.STATE_CONNECTED:
                            // mState is already set to connected before this message is posted, so
                            // the sendMessage below passes its state check and writes e.g.
                            // "TS_:1000\n".
                            setStatus(getString(R.string.title_connected_to, mConnectedDeviceName));
                            // Stamp the link once; the echo gives the round trip.
                            BluetoothChatFragment.this.sendMessage("TS_:" + System.currentTimeMillis() + "\n");
                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            setStatus(getString(R.string.title_connecting));
                            break;
                        // Covers both STATE_NONE and STATE_LISTEN, so a service that is listening
                        // again after a lost link shows "not connected".
                        default:
                            setStatus(getString(R.string.title_not_connected));
                            break;
                    }
                    break;
                case Constants.MESSAGE_WRITE:
                    // The service posts this only after the bytes were written, so a failed write
                    // adds no row.
                    mConversationArrayAdapter.add("Me:  " + new String((byte[]) msg.obj));
                    break;
                case Constants.MESSAGE_READ:
                    // Each message is one read() chunk of at most 1024 bytes, so the prefix tests
                    // below only look at the start of that chunk.
                    String readMessage = new String((byte[]) msg.obj);
                    mConversationArrayAdapter.add(mConnectedDeviceName + ":  " + readMessage);
                    if (readMessage.startsWith("TS_:")) {
                        activity.HandleTimeStamp(readMessage);
                    } else if (readMessage.startsWith("TE_:")) {
                        activity.HandleTimeStampEcho(readMessage);
                    } else if (readMessage.startsWith("M_")) {
                        activity.ProcessMonitorData(readMessage);
                    } else if (bArduinoConnected) {
                        activity.HandleJoyPadMove(readMessage);
                    }
                    break;
                case Constants.MESSAGE_DEVICE_NAME:
                    mConnectedDeviceName = msg.getData().getString(Constants.DEVICE_NAME);
                    Toast.makeText(activity, "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case Constants.MESSAGE_TOAST:
                    // Carries the service's failure texts, such as "Unable to connect device" or
                    // "Device connection was lost".
                    Toast.makeText(activity, msg.getData().getString(Constants.TOAST), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
