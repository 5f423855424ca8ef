/*
 * Robolectric tests that drive MainActivity through Harness and use shadow sockets in place of the
 * other phone. They cover accepting an incoming link, connecting out through the device list,
 * console sends and monitor commands, pad drags and received text. They also cover the
 * discoverable request, a lost link, and starting with Bluetooth off. The service reads and
 * connects on its own threads, so tests wait with idleUntil and not just idle.
 */
package com.seltara.gemcode.arduinorc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothTest extends Harness {

    /**
     * Reads the fragment's private service field by reflection, through the fragment held in
     * MainActivity.tab2.
     */
    private static BluetoothChatService service() {
        return getField(MainActivity.tab2, "mChatService");
    }

    @Test
    public void acceptsTheOtherPhoneOrConnectsToTheChosenDevice() throws Exception {
        start();
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(phone).setName("Phone");
        // Reaches the listener's server socket through two private fields; this works only while
        // the running thread is an AcceptThread.
        BluetoothServerSocket server = getField(getField(service(), "mThread"), "mmServerSocket");
        // The shadow makes accept() return this socket, as if the other phone had connected in.
        BluetoothSocket incoming = shadowOf(server).deviceConnected(phone);
        idleUntil(() -> subtitle().equals("connected to Phone"));
        // Once connected, the fragment writes its time stamp, so the first bytes the peer receives
        // start with "TS_:".
        idleUntil(() -> drain(shadowOf(incoming).getOutputStreamSink()).startsWith("TS_:"));

        // Connecting out cancels the accepted link and replaces it.
        connectPeer();
        assertEquals("connected to Car", subtitle());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        idle();
        ListView devices = list.findViewById(R.id.devices);
        // Two bonded rows, Tablet and Car from connectPeer, come first; the scanned Phone is not
        // bonded, so it is added third at index 2.
        assertEquals(3, devices.getAdapter().getCount());
        assertEquals("Phone\n00:11:22:33:44:66", devices.getAdapter().getItem(2));
    }

    @Test
    public void consoleSendReachesThePeerAndSwitchesTheMonitors() throws Exception {
        start();
        InputStream peer = shadowOf(connectPeer()).getOutputStreamSink();
        // Throws away the time stamp written when the link came up.
        drain(peer);
        type("hello", R.id.buttonSend);
        type("monfull:1", R.id.buttonSend);
        // The test expects the "monfull:" command to change MainActivity.mFullMonitorsOn as well
        // as being sent.
        assertTrue(MainActivity.mFullMonitorsOn);
        type("monfull:0", R.id.buttonSend);
        assertFalse(MainActivity.mFullMonitorsOn);
        // Sends carry no separator, so the three texts run together in the socket stream.
        assertEquals("hellomonfull:1monfull:0", drain(peer));
        assertTrue(conversation(), conversation().endsWith("Me:  hello|Me:  monfull:1|Me:  monfull:0|"));
    }

    @Test
    public void withoutALinkSendOnlyShowsAToastAndClearStillWorks() {
        start();
        type("hello", R.id.buttonSend);
        // This is the R.string.not_connected text that sendMessage shows.
        assertEquals("You are not connected to a device", ShadowToast.getTextOfLatestToast());
        activity.tvAppend("one");
        activity.tvAppend("two");
        assertEquals("one|two|", conversation());
        activity.findViewById(R.id.buttonClear).performClick();
        assertEquals("", conversation());
    }

    @Test
    public void padDragsGoToThePeerWithoutASerialPort() throws Exception {
        start();
        InputStream peer = shadowOf(connectPeer()).getOutputStreamSink();
        drain(peer);
        drag(280, 220);
        // The drag moves 80 right and 80 up from the centre, half the radius of 160; the expected
        // line reads 50.0 for each, and release is expected to send zeros.
        assertEquals("J_50.0,50.0\nJ_0.0,0.0\n", drain(peer));
    }

    @Test
    public void linesFromThePeerShowInTheConversation() throws Exception {
        start();
        OutputStream peer = shadowOf(connectPeer()).getInputStreamFeeder();
        // The feeder supplies what the service's ConnectedThread reads.
        peer.write("hi there".getBytes());
        peer.flush();
        idleUntil(() -> conversation().endsWith("Car:  hi there|"));
        peer.write("go".getBytes());
        peer.flush();
        // The second write comes only after the first row appears, so the two arrive as separate
        // chunks and separate rows.
        idleUntil(() -> conversation().endsWith("Car:  hi there|Car:  go|"));
    }

    @Test
    public void makeDiscoverableAsksTheSystem() {
        start();
        select(R.id.discoverable);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.getAction());
        assertEquals(300, asked.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void aLostLinkIsReportedAndListensAgain() throws Exception {
        start();
        // Closing the feeder ends the read loop, so linkFailed shows a toast and the service
        // listens again.
        shadowOf(connectPeer()).getInputStreamFeeder().close();
        idleUntil(() -> subtitle().equals("not connected"));
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothChatService.STATE_LISTEN, service().getState());
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOnThenListens() {
        // Turned off after setUp enabled it, so onStart asks for it.
        shadowOf(adapter).setEnabled(false);
        start();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        shadowOf(adapter).setEnabled(true);
        // Null data is enough here, because the enable branch reads nothing from the Intent.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        idle();
        assertEquals(BluetoothChatService.STATE_LISTEN, service().getState());
        // STATE_LISTEN takes the default case of the subtitle switch.
        assertEquals("not connected", subtitle());
    }
}
