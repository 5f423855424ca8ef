/*
 * Runs a remote-control screen that exchanges text with a USB serial board and with a Bluetooth
 * chat fragment. onCreate registers a receiver for USB permission, attach and detach broadcasts,
 * and builds four tabs. An attach calls ArduinoConnect, which requests permission for a device
 * with vendor ID 9025; the permission broadcast then opens the serial port and starts mCallback.
 * Received bytes collect in mMonitorStringBuffer, and SendRemoteData() cuts out a <...> frame,
 * forwards it to the chat tab and shows it on a monitor TextView. Static fields share views and
 * connection state between the activity and its nested fragments.
 */
package com.seltara.gemcode.arduinorc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.seltara.gemcode.logger.LogWrapper;
import com.seltara.gemcode.logger.MessageOnlyLogFilter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ActivityBase {
    /**
     * The same string is put into the PendingIntent and the IntentFilter, so the permission result
     * only reaches broadcastReceiver while the two match.
     */
    public final String ACTION_USB_PERMISSION = "com.seltara.gemcode.arduinorc.USB_PERMISSION";
    public static UsbManager usbManager;
    /**
     * Written by ArduinoConnect and read by the receiver when permission is granted; it is set
     * back to null when a non-matching device is examined.
     */
    public static UsbDevice device;
    public static UsbSerialDevice serialPort;
    public static UsbDeviceConnection connection;
    /**
     * Applied after the port opens, together with 8 data bits, 1 stop bit, no parity and no flow
     * control; the board must use the same settings.
     */
    private int mBaudRate = 115200;
    /**
     * Mirrors BluetoothChatFragment.bArduinoConnected; gates every serial write here and picks the
     * connect/disconnect menu title.
     */
    public static boolean mArduinoConnected = false;

    public static Button remoteSendButton;
    public static Button arduinoSendButton;

    public static Button clearButton;


    public static EditText editText;

    public static TextView mHelp;

    public static MultitouchViewRC RemotePadView;

    /**
     * Assigned by PagerAdapter.getItem when page 1 is built, and null until then, which is why the
     * senders check it.
     */
    public static TabFragmentBT tab2 = null;

    /**
     * Slot i holds the view monitor_(i+1); slots stay null until TabFragmentMonitor has created
     * its view.
     */
    public static TextView[] mMonitors = new TextView[12];

    /**
     * Set by HandleTimeStampEcho in steps of 5 from the measured round-trip time.
     */
    public static int mDistance = 0;
    public static int mSpeed = 0;

    /**
     * Switched by onClickRemoteSend on the exact texts "monfull:1" and "monfull:0"; while false
     * ProcessMonitorData only updates monitor 1.
     */
    public static boolean mFullMonitorsOn = false;


    private boolean mLogShown;
    /**
     * Appended from the read callback and consumed inside runOnUiThread, so the two sides may run
     * on different threads; StringBuffer's methods are synchronized.
     */
    public StringBuffer mMonitorStringBuffer;

    /**
     * Each received chunk is decoded as UTF-8 and appended; SendRemoteData() then removes at most
     * one complete frame per chunk, so a later frame waits in the buffer for the next chunk.
     */
    UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {
            String dataUtf8;
            try {
                dataUtf8 = new String(bytes, "UTF-8");
                mMonitorStringBuffer.append(dataUtf8);
                SendRemoteData();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before the receiver is registered, so it exists before any serial read can
        // start.
        mMonitorStringBuffer = new StringBuffer("");

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Unregistered in onDestroy; registration and unregistration must stay paired.
        registerReceiver(broadcastReceiver, filter);
        
        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Remote"));
        tabLayout.addTab(tabLayout.newTab().setText("Console"));
        tabLayout.addTab(tabLayout.newTab().setText("Monitor"));
        tabLayout.addTab(tabLayout.newTab().setText("Help"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final CustomViewPager viewPager = findViewById(R.id.pager);
        // With four pages a limit of 3 keeps every page alive, so the fragments that fill the
        // static view fields are created up front and kept while swiping.
        viewPager.setOffscreenPageLimit(3);

        final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 turns paging off and every other tab turns it back on before the pager
                // moves to the chosen page.
                if(tab.getPosition() == 0)
                {
                    viewPager.setPagingEnabled(false);
                } else {
                    viewPager.setPagingEnabled(true);
                }
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem arduinoConnect = menu.findItem(R.id.menu_toggle_arduino_connect);
        // onOptionsItemSelected calls supportInvalidateOptionsMenu after toggling, which brings
        // the menu back here to refresh the title.
        arduinoConnect.setTitle(mArduinoConnected ? R.string.arduino_disconnect : R.string.arduino_connect);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;
        // Only the connect toggle counts as handled; any other item is passed to tab2, yet false
        // is still returned.
        switch (item.getItemId()) {
            case R.id.menu_toggle_arduino_connect:

                if(mArduinoConnected){
                    ArduinoDisconnect();
                } else {
                    ArduinoConnect();
                }

                supportInvalidateOptionsMenu();
                bHandled = true;
                break;

            default:
                if (tab2 != null)
                    tab2.onMyOptionsItemSelected(item);
                break;
        }

        return bHandled;
    }

    /** Create a chain of targets that will receive log data */
    @Override
    public void initializeLogging() {
        // Log calls flow to the LogWrapper, which passes them on to the filter that keeps only the
        // message text.
        LogWrapper logWrapper = new LogWrapper();
        com.seltara.gemcode.logger.Log.setLogNode(logWrapper);

        // Filter strips out everything except the message text.
        MessageOnlyLogFilter msgFilter = new MessageOnlyLogFilter();
        logWrapper.setNext(msgFilter);

        com.seltara.gemcode.logger.Log.i("ActivityBase", "Ready");


    }

    public void setUiEnabled(boolean enabled) {
        if (arduinoSendButton != null) {
        }
    }

    /**
     * Walks the device list and stops at the first device with vendor ID 9025, requesting
     * permission for it; the port itself is opened later in broadcastReceiver. A null or empty
     * list does nothing.
     */
    public void ArduinoConnect() {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (usbDevices != null && !usbDevices.isEmpty()) {
            boolean keep = true;
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                device = entry.getValue();
                int deviceVID = device.getVendorId();
                if (deviceVID == 9025)//Arduino Vendor ID (0x2341)
                {
                    // The broadcast carries ACTION_USB_PERMISSION, so the user's answer arrives in
                    // broadcastReceiver with EXTRA_PERMISSION_GRANTED.
                    PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, pi);
                    keep = false;
                } else {
                    connection = null;
                    device = null;
                }

                if (!keep)
                    break;
            }
        }
    }

    /**
     * serialPort keeps its reference after close, so later writes are held back only by the
     * cleared connected flags set below.
     */
    public void ArduinoDisconnect() {
        setUiEnabled(false);
        if (serialPort != null)
            serialPort.close();

        // Reported to the chat tab, not the board, since the serial port has just been closed.
        SendRemoteData("\nSerial Connection Closed! \n");
        BluetoothChatFragment.bArduinoConnected = false;
        mArduinoConnected = BluetoothChatFragment.bArduinoConnected;

    }

    /**
     * Writes the edit-text contents as they stand, with no newline added, and only while
     * connected.
     */
    public void onClickArduinoSend(View view) {
        String string = editText.getText().toString();
        if (serialPort != null) {
            if (mArduinoConnected) {
                serialPort.write(string.getBytes());
            }
        }
    }

    /**
     * The monfull commands are sent on to the remote side too; the local flag changes only when
     * tab2 exists.
     */
    public void onClickRemoteSend(View v) {
        String string = editText.getText().toString();
        if (tab2 != null) {
            tab2.sendMessage(string);

            if (string.equals("monfull:1")) {
                mFullMonitorsOn = true;
            } else if (string.equals("monfull:0")) {
                mFullMonitorsOn = false;
            }
        }
    }

    /**
     * Writes an already formatted message unchanged and drops it when no board is connected.
     */
    public void HandleJoyPadMove(String msg) {

        if (serialPort != null) {
            if (mArduinoConnected) {
                serialPort.write(msg.getBytes());
            }
        }
    }


    /**
     * Turns a touch point into percent of rmax from the pad center, with y flipped so up is
     * positive. Example: pc=(200,200), p=(250,150), rmax=100 gives x=50.0, y=50.0 and
     * "J_50.0,50.0\n". Without a board the line goes to the chat tab instead.
     */
    public void HandleJoyPadMove(PointF p, PointF pc, float rmax) {

        float x = (p.x - pc.x) / rmax * 100;
        float y = (pc.y - p.y) / rmax * 100;

        String msg = "J_" + x + "," + y + "\n";

        if (serialPort != null && mArduinoConnected) {
            serialPort.write(msg.getBytes());
        } else {
            SendRemoteData(msg);
        }
    }


    /**
     * Each stick is measured against its own center and scaled the same way; the left line is
     * always sent before the right one, on either path.
     */
    public void HandleJoyPadMove(PointF pl, PointF pr, PointF plc, PointF prc, float rmax) {

        float xl = (pl.x - plc.x) / rmax * 100;
        float yl = (plc.y - pl.y) / rmax * 100;

        float xr = (pr.x - prc.x) / rmax * 100;
        float yr = (prc.y - pr.y) / rmax * 100;

        String msgLeft = "JL_" + xl + "," + yl + "\n";
        String msgRight = "JR_" + xr + "," + yr + "\n";

        if (serialPort != null && mArduinoConnected) {
            serialPort.write(msgLeft.getBytes());
            serialPort.write(msgRight.getBytes());
        } else {
            SendRemoteData(msgLeft);
            SendRemoteData(msgRight);
        }
    }

    /**
     * Sends the timestamp back through the chat tab with every "TS_:" replaced by "TE_:", so the
     * other side can tell an echo from a request.
     */
    public void HandleTimeStamp(String time) {

        String sTimeStampEcho = time.replace("TS_:", "TE_:"); //Set Echo Tag
        SendRemoteData(sTimeStampEcho);
    }

    /**
     * The parse and the view update run on the UI thread because the echo can arrive from another
     * thread.
     */
    public void HandleTimeStampEcho(String time) {

        runOnUiThread(new Runnable() {
            public void run() {
                String sTimeEcho = time.replace("TE_:", ""); //Remove Echo Tag
                sTimeEcho = sTimeEcho.trim();

                try {
                    long lTimeEcho = Long.parseLong(sTimeEcho);
                    long timeNow = System.currentTimeMillis();
                    // Elapsed time is the current millis minus the echoed send time. Example: sent
                    // 1000, now 1042, elapsed 42, which shows as "Elapsed Time = 42" and sets
                    // mDistance to 40.
                    long lElapsedTime = (timeNow - lTimeEcho); //calculate elapsed time
                    String sElapsedTime = "Elapsed Time = " + String.valueOf(lElapsedTime);
                    if (mMonitors[11] != null)
                        mMonitors[11].setText(sElapsedTime);

                    if (lElapsedTime < 5) {
                        mDistance = 5;
                    }else if (lElapsedTime > 5 && lElapsedTime < 10) {
                        mDistance = 10;
                    } else if (lElapsedTime > 15 && lElapsedTime < 20) {
                        mDistance = 15;
                    } else if (lElapsedTime > 20 && lElapsedTime < 25) {
                        mDistance = 20;
                    } else if (lElapsedTime > 25 && lElapsedTime < 30) {
                        mDistance = 25;
                    } else if (lElapsedTime > 30 && lElapsedTime < 35) {
                        mDistance = 30;
                    } else if (lElapsedTime > 35 && lElapsedTime < 40) {
                        mDistance = 35;
                    } else if (lElapsedTime > 40 && lElapsedTime < 45) {
                        mDistance = 40;
                    } else if (lElapsedTime > 45 && lElapsedTime < 50) {
                        mDistance = 45;
                    } else if (lElapsedTime > 50 && lElapsedTime < 55) {
                        mDistance = 50;
                    } else if (lElapsedTime > 55 && lElapsedTime < 60) {
                        mDistance = 55;
                    } else if (lElapsedTime > 60 && lElapsedTime < 65) {
                        mDistance = 60;
                    } else if (lElapsedTime > 65 && lElapsedTime < 70) {
                        mDistance = 65;
                    } else if (lElapsedTime > 70 && lElapsedTime < 75) {
                        mDistance = 70;
                    } else if (lElapsedTime > 75 && lElapsedTime < 80) {
                        mDistance = 75;
                    } else if (lElapsedTime > 80 && lElapsedTime < 85) {
                        mDistance = 80;
                    } else if (lElapsedTime > 85 && lElapsedTime < 90) {
                        mDistance = 85;
                    } else if (lElapsedTime > 95 && lElapsedTime < 100) {
                        mDistance = 90;
                    } else if (lElapsedTime > 100 && lElapsedTime < 105) {
                        mDistance = 95;
                    } else if (lElapsedTime > 105 && lElapsedTime < 110) {
                        mDistance = 100;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric echo shows a toast rather than throwing out of the runnable.
                    Toast.makeText(getApplicationContext(), "Invalid number monitor format exception encountered", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void onClickClear(View view) {
        tab2.mConversationArrayAdapter.clear();

    }

    /**
     * Adds a line to the chat list on the UI thread; it is dropped while tab2 is null.
     */
    public void tvAppend(String msg) {

        runOnUiThread(new Runnable() {
            public void run() {
                if (tab2 != null)
                    tab2.mConversationArrayAdapter.add(msg);
            }
        });
    }

    /**
     * The send is posted to the UI thread, so callers on other threads can use it; it is dropped
     * while tab2 is null.
     */
    public void SendRemoteData(String data) {

        runOnUiThread(new Runnable() {
            public void run() {
                if (tab2 != null)
                    tab2.sendMessage(data);
            }
        });
    }

    /**
     * Takes the text between the first '<' and the first '>' after it. Example: buffer "xx<M_03
     * 12.5>yy" gives iStart=2, iEnd=12, frame "M_03 12.5", and the delete leaves "xxyy". Text
     * before '<' stays in the buffer.
     */
    public void SendRemoteData() {
        runOnUiThread(new Runnable() {
            public void run() {

                int iStart = mMonitorStringBuffer.indexOf("<");
                if (iStart >= 0) {
                    int iEnd = mMonitorStringBuffer.indexOf(">");
                    // When the first '>' is not after the first '<', nothing is taken and the
                    // buffer is left as it is.
                    if (iEnd > iStart) {
                        String sMonitorData = mMonitorStringBuffer.substring(iStart + 1, iEnd);
                        mMonitorStringBuffer.delete(iStart, iEnd + 1);

                        if (tab2 != null)
                            tab2.sendMessage(sMonitorData);

                        ProcessMonitorData(sMonitorData);
                    }
                }
            }
        });
    }

    /**
     * Strips "M_" and reads the first two characters as a monitor number from 1 to 12. Example:
     * "M_03 12.5" gives label "03 12.5" and index 3, shown on mMonitors[2] only while
     * mFullMonitorsOn; "M_1 x" yields index 1, which always updates.
     */
    public void ProcessMonitorData(String msg) {

        runOnUiThread(new Runnable() {
            public void run() {
                String sLabel = msg.replace("M_", ""); //Remove Tag
                sLabel.trim();
                String sMonitorIndex = sLabel.substring(0, Math.min(2, sLabel.length()));
                sMonitorIndex = sMonitorIndex.trim();

                try {
                    int im = Integer.parseInt(sMonitorIndex);
                    // Numbers above 1 need full monitoring, and the range check keeps mMonitors[im
                    // - 1] inside the array.
                    if(im <= 1 || mFullMonitorsOn) {
                        if(im >= 1 && im <= 12) {
                            if(mMonitors[im -1] != null)
                                mMonitors[im -1].setText(sLabel);
                        }
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "Invalid number monitor format exception encountered", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Handles three actions: the permission answer opens and configures the port, an attach starts
     * a new connect attempt and a detach disconnects.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) // User accepted our USB connection. Try to open the device as a serial port
                {
                    // Opens the device chosen by ArduinoConnect; the permission broadcast carries
                    // no device of its own here.
                    connection = usbManager.openDevice(device);
                    serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
                    if (serialPort != null) {
                        if (serialPort.open()) // Set Serial Connection Parameters.
                        {
                            setUiEnabled(true);
                            serialPort.setBaudRate(mBaudRate);
                            serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                            serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                            serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                            serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                            // The read callback is registered only after the line settings are
                            // applied, so incoming data is handled with the final settings.
                            serialPort.read(mCallback);
                            BluetoothChatFragment.bArduinoConnected = true;
                            mArduinoConnected = BluetoothChatFragment.bArduinoConnected;
                            MainActivity.this.SendRemoteData("Serial Connection Opened!\n");

                        } else {
                            Log.d("SERIAL", "PORT NOT OPEN");
                        }
                    } else {
                        Log.d("SERIAL", "PORT IS NULL");
                    }
                } else {
                    Log.d("SERIAL", "PERM NOT GRANTED");
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                ArduinoConnect();
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                ArduinoDisconnect();
            }
        }
    };


    /**
     * Maps page positions 0 to 3 to the remote, console, monitor and help fragments; any other
     * position returns null.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment tab = null;
            switch (position) {
                case 0:
                    tab = new TabFragmentRC();
                    break;
                case 1:
                    // Each time the console page is built, the new instance replaces tab2, so the
                    // activity always talks to the latest one.
                    tab2 = TabFragmentBT.newInstance(position + 1);
                    tab = tab2;
                    break;
                case 2:
                    tab = new TabFragmentMonitor();
                    break;
                case 3:
                    tab = new TabFragmentHelp();
                    break;
            }

            return tab;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    /**
     * Inflates the remote-control page on a black background.
     */
    public static class TabFragmentRC extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.tab_fragment_rc, container, false);
            rootView.setBackgroundColor(Color.BLACK);
            return rootView;
        }

    }

    /**
     * Publishes its send buttons, clear button and edit text into the activity's static fields
     * when its view is created; the click handlers read editText from there.
     */
    public static class TabFragmentBT extends BluetoothChatFragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.tab_fragment_cmd, container, false);


            arduinoSendButton = rootView.findViewById(R.id.buttonArduinoSend);

            remoteSendButton = rootView.findViewById(R.id.buttonSend);

            clearButton = rootView.findViewById(R.id.buttonClear);

            editText = rootView.findViewById(R.id.edit_text_out);




            return rootView;
        }
        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static TabFragmentBT newInstance(int sectionNumber) {
            TabFragmentBT fragment = new TabFragmentBT();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

    }

    /**
     * Renders the help text as HTML; from API level N on it also applies CSS colors.
     */
    public static class TabFragmentHelp extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.tab_fragment_help, container, false);

            mHelp = rootView.findViewById(R.id.help);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                String str = getString(R.string.help_message);

                mHelp.setText(Html.fromHtml(str, Html.FROM_HTML_OPTION_USE_CSS_COLORS));
            }
            else {
                mHelp.setText(Html.fromHtml(getString(R.string.help_message)));
            }
            return rootView;
        }
    }

    /**
     * Fills mMonitors in order, slot 0 with monitor_1 up to slot 11 with monitor_12, so monitor
     * numbers in incoming frames line up with these views.
     */
    public static class TabFragmentMonitor extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.tab_fragment_monitor, container, false);

            mMonitors[0] = rootView.findViewById(R.id.monitor_1);

            mMonitors[1] = rootView.findViewById(R.id.monitor_2);

            mMonitors[2] = rootView.findViewById(R.id.monitor_3);

            mMonitors[3] = rootView.findViewById(R.id.monitor_4);

            mMonitors[4] = rootView.findViewById(R.id.monitor_5);

            mMonitors[5] = rootView.findViewById(R.id.monitor_6);

            mMonitors[6] = rootView.findViewById(R.id.monitor_7);

            mMonitors[7] = rootView.findViewById(R.id.monitor_8);

            mMonitors[8] = rootView.findViewById(R.id.monitor_9);

            mMonitors[9] = rootView.findViewById(R.id.monitor_10);

            mMonitors[10] = rootView.findViewById(R.id.monitor_11);

            mMonitors[11] = rootView.findViewById(R.id.monitor_12);

            return rootView;
        }
    }

}
