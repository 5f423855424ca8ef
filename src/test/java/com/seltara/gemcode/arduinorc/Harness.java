/*
 * A base class for Robolectric tests. It resets MainActivity's static state, builds and shows the
 * activity, and runs its main looper. Its helpers play the user (menu choices, typing, touches),
 * the Arduino board (a fake USB CDC device plus a permission answer) and the other phone (a bonded
 * device picked through DeviceListActivity). idleUntil polls for work that the service's threads
 * post, and tearDown destroys the activity, which stops the Bluetooth service.
 */
package com.seltara.gemcode.arduinorc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Starts MainActivity and stands in for the user, the Arduino board and the other phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * connectPeer bonds and picks this device, and finds its row by this address at the end.
     */
    static final String CAR = "00:11:22:AA:BB:CC";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // The activity keeps its state in static fields, which outlive each test's activity.
        MainActivity.serialPort = null;
        // MainActivity keeps these values in static fields, so they are reset before each test.
        MainActivity.mArduinoConnected = false;
        MainActivity.mFullMonitorsOn = false;
        MainActivity.mDistance = 0;
        BluetoothChatFragment.bArduinoConnected = false;
        // With Bluetooth on, onStart builds the service at once; a test that wants it off changes
        // this before start.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Skips a test that has already destroyed the activity. Otherwise, destroying it runs the
        // fragment's onDestroy, which stops the service.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    MainActivity start() {
        // setup runs the lifecycle through resume, and visible attaches a window, so views can lay
        // out and take touches.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        // Delivers messages posted during start, such as the service's STATE_LISTEN change.
        idle();
        return activity;
    }

    static void idle() {
        // Runs only the tasks already queued on the main looper; it does not wait for other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds, before the test fails.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The options menu, prepared as the activity shows it. */
    RoboMenu menu() {
        RoboMenu menu = new RoboMenu(activity);
        activity.getMenuInflater().inflate(R.menu.menu_main, menu);
        // Preparing the menu makes titles and states match the activity's current state, which
        // arduinoMenuTitle depends on.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    void select(int id) {
        // Goes through the activity, which passes the items it does not handle to the fragment.
        activity.onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    String arduinoMenuTitle() {
        return menu().findItem(R.id.menu_toggle_arduino_connect).getTitle().toString();
    }

    void type(String text, int button) {
        // editText is static in MainActivity, so the text is set directly and the button then
        // reads it.
        MainActivity.editText.setText(text);
        activity.findViewById(button).performClick();
        idle();
    }

    static String drain(InputStream in) throws Exception {
        // Takes only what is already buffered, so it returns "" when nothing was sent; n allows
        // for a read that returns fewer bytes.
        byte[] bytes = new byte[in.available()];
        int n = bytes.length == 0 ? 0 : in.read(bytes);
        return new String(bytes, 0, n);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and point matter.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Lays the pad out upright, radius 200 - 40 = 160 about (200, 300), and drags it from the centre. */
    MultitouchViewRC drag(float... xy) {
        ViewGroup pager = activity.findViewById(R.id.pager);
        int i = 0;
        // The pager's child order is not fixed, so the pad is found by its type.
        while (!(pager.getChildAt(i) instanceof MultitouchViewRC))
            i++;
        MultitouchViewRC pad = (MultitouchViewRC) pager.getChildAt(i);
        pad.layout(0, 0, 400, 600);
        touch(pad, MotionEvent.ACTION_DOWN, 200, 300);
        for (i = 0; i < xy.length; i += 2)
            touch(pad, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        // Releases at the last point given, so at least one x, y pair is required.
        touch(pad, MotionEvent.ACTION_UP, xy[i - 2], xy[i - 1]);
        return pad;
    }

    String subtitle() {
        return String.valueOf(activity.getSupportActionBar().getSubtitle());
    }

    /** Plugs in a CDC board whose IN endpoint hands over one byte a packet. */
    static UsbDevice plugBoard(int vendorId) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        // The communication interface has no endpoints here; only the data interface carries the
        // bulk in and out pair.
        comm.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "cdc", 0, 0);
        config.setInterfaces(new Parcelable[]{comm, data});
        UsbDevice board = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x43, 2, 0, 0,
                "Arduino", "Uno", "1.0", new UsbConfiguration[]{config}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(board, true);
        return board;
    }

    /** The permission request that ArduinoConnect made, or null. */
    PendingIntent permissionRequest() {
        // FLAG_NO_CREATE returns the existing PendingIntent with a matching Intent, or null if
        // none was made.
        return PendingIntent.getBroadcast(activity, 0, new Intent(activity.ACTION_USB_PERMISSION),
                PendingIntent.FLAG_NO_CREATE);
    }

    /** The user's answer to the permission request, as the system broadcasts it. */
    void answerPermission(boolean granted) throws Exception {
        // The fill-in Intent adds EXTRA_PERMISSION_GRANTED, as the system's broadcast would.
        permissionRequest().send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    /** Plugs in the board and connects it from the menu; answers the board's received bytes. */
    InputStream connectBoard() throws Exception {
        plugBoard(9025);
        select(R.id.menu_toggle_arduino_connect);
        answerPermission(true);
        // Returns what the app writes to the board.
        return shadowOf(MainActivity.connection).getOutgoingDataStream();
    }

    /** The other phone, as the device list offers it, chosen from the menu; answers its socket. */
    BluetoothSocket connectPeer() throws Exception {
        BluetoothDevice car = adapter.getRemoteDevice(CAR);
        shadowOf(car).setName("Car");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("Tablet");
        // Two bonded devices are set, so the list shows two rows before any scan.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(other, car)));

        select(R.id.connect_scan);
        // The DeviceListActivity request that the fragment started; its result is fed back below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<DeviceListActivity> list =
                Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup();
        ListView devices = list.get().findViewById(R.id.devices);
        int position = 0;
        // Each row ends in its address, so the Car row is found by its suffix.
        while (!devices.getAdapter().getItem(position).toString().endsWith(CAR))
            position++;
        shadowOf(devices).performItemClick(position);
        // The activity passes the result to the fragment's onActivityResult, which connects to the
        // chosen address.
        shadowOf(activity).receiveResult(request.intent, shadowOf(list.get()).getResultCode(),
                shadowOf(list.get()).getResultIntent());
        list.destroy();

        BluetoothSocket socket = car.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Waits until the service has connected and the fragment's time stamp appears in this
        // socket's sink.
        idleUntil(() -> socket.getOutputStream() != null && shadowOf(socket).getOutputStreamSink().available() > 0);
        return socket;
    }

    /** What monitor n (1 to 12) shows. */
    static String monitor(int n) {
        // Turns the 1-based monitor number into an array index.
        return MainActivity.mMonitors[n - 1].getText().toString();
    }

    static String conversation() {
        StringBuilder all = new StringBuilder();
        // Each row is followed by '|', so an empty conversation gives "".
        for (int i = 0; i < MainActivity.tab2.mConversationArrayAdapter.getCount(); i++)
            all.append(MainActivity.tab2.mConversationArrayAdapter.getItem(i)).append('|');
        return all.toString();
    }
}
