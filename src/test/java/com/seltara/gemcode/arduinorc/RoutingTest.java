/*
 * Tests how lines from the connected phone are handled: joystick lines pass to the board only
 * while it is connected, time stamps are echoed, and the echo of this phone's own stamp yields an
 * elapsed time and distance. A malformed echo is rejected, and monitor lines show only after
 * monfull:1. Each test first calls connect(), which keeps both ends of the phone socket in fields.
 * It then feeds lines through receive(), which waits until the conversation log shows each one.
 */
package com.seltara.gemcode.arduinorc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

/** What the other phone sends, routed by the console fragment's read handler. */
public class RoutingTest extends Harness {
    private InputStream fromPhone;
    private OutputStream toPhone;

    /** Connects the other phone and answers the time stamp this phone sent it. */
    private String connect() throws Exception {
        start();
        BluetoothSocket socket = connectPeer();
        // The sink holds what this phone wrote to the socket, and the feeder supplies what it will
        // read from it.
        fromPhone = shadowOf(socket).getOutputStreamSink();
        toPhone = shadowOf(socket).getInputStreamFeeder();
        // The first text sent is this phone's time stamp, and the round-trip test strips a
        // four-character prefix from it.
        return drain(fromPhone);
    }

    private void receive(String line) throws Exception {
        toPhone.write(line.getBytes());
        toPhone.flush();
        // Writing to the feeder does not mean the line was handled, so this waits for the log
        // entry "Car:  " + line + "|".
        idleUntil(() -> conversation().contains("Car:  " + line + "|"));
    }

    @Test
    public void joystickLinesDriveTheBoardOnlyWhileItIsConnected() throws Exception {
        connect();
        InputStream board = connectBoard();
        receive("J_10.0,20.0\n");
        assertEquals("J_10.0,20.0\n", drain(board));
        select(R.id.menu_toggle_arduino_connect);
        receive("J_30.0,40.0\n");
        // The board was disconnected through the menu, so the second joystick line must not reach
        // the USB connection.
        assertEquals("", drain(shadowOf(MainActivity.connection).getOutgoingDataStream()));
    }

    @Test
    public void aTimeStampIsEchoedBack() throws Exception {
        connect();
        receive("TS_:123");
        assertEquals("TE_:123", drain(fromPhone));
    }

    /**
     * The stamping and measuring classes are instrumented so that their clock is Robolectric's,
     * and frames are paused so that only idleFor moves it.
     */
    @Test
    @Config(instrumentedPackages = {"com.seltara.gemcode.arduinorc.MainActivity",
            "com.seltara.gemcode.arduinorc.BluetoothChatFragment"})
    public void theEchoOfOurStampGivesTheRoundTripAndDistance() throws Exception {
        long stamp = Long.parseLong(connect().substring(4).trim());
        ShadowChoreographer.setPaused(true);
        // Moves the clock to exactly stamp + 42 ms; for example, stamp 1000 with the clock at 1010
        // idles for 32 ms, so the echo measures 42.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stamp + 42 - ShadowSystem.currentTimeMillis()));
        receive("TE_:" + stamp);
        assertEquals("Elapsed Time = 42", monitor(12));
        assertEquals(40, MainActivity.mDistance);
    }

    @Test
    public void aMalformedEchoShowsAToastAndSetsNothing() throws Exception {
        connect();
        receive("TE_:abc");
        assertEquals("Invalid number monitor format exception encountered", ShadowToast.getTextOfLatestToast());
        // After the rejected echo, monitor 12 stays empty and the distance stays 0.
        assertEquals("", monitor(12));
        assertEquals(0, MainActivity.mDistance);
    }

    @Test
    public void monitorLinesShowWhileMonfullIsOn() throws Exception {
        connect();
        receive("M_02 hidden");
        // With monfull off the line is dropped. Once monfull:1 has been sent, monitor 2 shows the
        // text after M_.
        assertEquals("", monitor(2));
        type("monfull:1", R.id.buttonSend);
        receive("M_02 hello");
        assertEquals("02 hello", monitor(2));
    }
}
