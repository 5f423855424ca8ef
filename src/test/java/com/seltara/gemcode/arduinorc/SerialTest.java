/*
 * Tests the USB serial side of the app. It covers connecting and disconnecting the board through
 * the menu and through attach and detach broadcasts, and refusing a device with another vendor id
 * or a denied permission. It also covers writing typed text and pad drags to the board, and
 * splitting board frames onto the monitors while forwarding them to the peer phone. Tests that
 * involve the peer drain its stream first, so later asserts see only new text.
 */
package com.seltara.gemcode.arduinorc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.MotionEvent;

import org.junit.Test;

import java.io.InputStream;

public class SerialTest extends Harness {

    @Test
    public void menuConnectsAndDisconnectsTheBoardAndTellsThePeer() throws Exception {
        start();
        InputStream peer = shadowOf(connectPeer()).getOutputStreamSink();
        // Discards the time stamp sent when the peer connected, so the next assert sees only the
        // serial notice.
        drain(peer);
        connectBoard();
        assertTrue(MainActivity.mArduinoConnected);
        assertEquals("Disconnect Arduino", arduinoMenuTitle());
        assertEquals("Serial Connection Opened!\n", drain(peer));

        select(R.id.menu_toggle_arduino_connect);
        assertEquals("Connect Arduino", arduinoMenuTitle());
        // Disconnecting tells the peer, and afterwards text typed for the board reaches nothing on
        // the USB connection.
        assertEquals("\nSerial Connection Closed! \n", drain(peer));
        type("LED:1", R.id.buttonArduinoSend);
        assertEquals("", drain(shadowOf(MainActivity.connection).getOutgoingDataStream()));
    }

    @Test
    public void attachAndDetachConnectAndDisconnect() throws Exception {
        start();
        plugBoard(9025);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        // The attach broadcast leads to a permission request, and the board connects only once
        // that request is granted.
        answerPermission(true);
        assertTrue(MainActivity.mArduinoConnected);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertFalse(MainActivity.mArduinoConnected);
        assertEquals("Connect Arduino", arduinoMenuTitle());

        // Destroying the activity must unregister its USB receiver, which the check for an attach
        // receiver confirms.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }

    @Test
    public void noPortWithoutAnArduinoOrItsPermission() throws Exception {
        start();
        plugBoard(0x1234);
        select(R.id.menu_toggle_arduino_connect);
        // A device with vendor id 0x1234 gets no permission request at all.
        assertNull(permissionRequest());

        plugBoard(9025);
        select(R.id.menu_toggle_arduino_connect);
        answerPermission(false);
        // A denied permission leaves no serial port, and the menu still offers to connect.
        assertNull(MainActivity.serialPort);
        assertEquals("Connect Arduino", arduinoMenuTitle());
    }

    @Test
    public void arduinoSendWritesTheTextToTheBoard() throws Exception {
        start();
        InputStream board = connectBoard();
        type("LED:1", R.id.buttonArduinoSend);
        type("LED:0", R.id.buttonArduinoSend);
        // Each text is written as typed, with no separator, so two sends arrive as "LED:1LED:0".
        assertEquals("LED:1LED:0", drain(board));
    }

    @Test
    public void padDragsDriveTheBoard() throws Exception {
        start();
        InputStream board = connectBoard();
        MultitouchViewRC pad = drag(280, 220, 120, 300);
        // One line is sent per touch stage, and lifting the finger ends with J_0.0,0.0.
        assertEquals("J_50.0,50.0\nJ_-50.0,0.0\nJ_0.0,0.0\n", drain(board));

        // Landscape: two pads of radius 160 about (200, 200) and (600, 200). The finger slides off
        // the left pad into the right half before it lifts.
        pad.layout(0, 0, 800, 400);
        touch(pad, MotionEvent.ACTION_DOWN, 200, 200);
        touch(pad, MotionEvent.ACTION_MOVE, 280, 120);
        touch(pad, MotionEvent.ACTION_MOVE, 450, 120);
        touch(pad, MotionEvent.ACTION_UP, 450, 120);
        // 280,120 lies 80 right of and 80 above the left centre, half the radius each way, read as
        // 50.0,50.0. Leaving for the right half resets both pads to 0.0,0.0.
        assertEquals("JL_50.0,50.0\nJR_0.0,0.0\nJL_0.0,0.0\nJR_0.0,0.0\n", drain(board));
    }

    @Test
    public void boardFramesShowOnTheMonitorsAndReachThePeer() throws Exception {
        start();
        InputStream peer = shadowOf(connectPeer()).getOutputStreamSink();
        InputStream board = connectBoard();
        type("monfull:1", R.id.buttonSend);
        drain(peer);

        shadowOf(MainActivity.connection).writeIncomingData("<M_01 5><M_02 hel".getBytes());
        // The second frame is split across two reads, so "<M_02 hel" must be held until "lo>"
        // completes it.
        shadowOf(MainActivity.connection).writeIncomingData("lo>".getBytes());
        idleUntil(() -> monitor(2).equals("02 hello"));
        assertEquals("01 5", monitor(1));
        // The peer gets each frame's content without its angle brackets, one after another.
        assertEquals("M_01 5M_02 hello", drain(peer));

        type("monfull:0", R.id.buttonSend);
        shadowOf(MainActivity.connection).writeIncomingData("<M_03 7><M_1>".getBytes());
        // Waiting on monitor 1 shows that both frames were handled, so monitor 3 being empty
        // proves monfull:0 hid M_03.
        idleUntil(() -> monitor(1).equals("1"));
        assertEquals("", monitor(3));
    }
}
