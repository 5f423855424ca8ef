/*
 * Stand-in for the UsbSerialDevice of the com.felhr.usbserial library, which no registry
 * reachable here serves: a small CDC-ACM serial port, the kind an Arduino board presents, on
 * Android's own USB host API, with only the members ArduinoRC calls.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int TIMEOUT = 1000;

    private final UsbDeviceConnection mConnection;
    private final UsbInterface mDataInterface;
    private final int mControlInterfaceId;
    private final UsbEndpoint mInEndpoint;
    private final UsbEndpoint mOutEndpoint;
    /** dwDTERate (little-endian), bCharFormat, bParityType, bDataBits: 115200 8N1 to begin. */
    private final byte[] mLineCoding = {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8};
    private boolean mOpened;
    /** A closed port stays closed; connecting again makes a new UsbSerialDevice. */
    private boolean mClosed;
    private UsbRequest mRequest;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface,
                            int controlInterfaceId, UsbEndpoint in, UsbEndpoint out) {
        mConnection = connection;
        mDataInterface = dataInterface;
        mControlInterfaceId = controlInterfaceId;
        mInEndpoint = in;
        mOutEndpoint = out;
    }

    /** Answers null when there is no connection or no CDC data interface with bulk endpoints. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null)
            return null;
        int controlInterfaceId = 0;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
                controlInterfaceId = usbInterface.getId();
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA)
                continue;
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    in = endpoint;
                else
                    out = endpoint;
            }
            if (in != null && out != null)
                return new UsbSerialDevice(connection, usbInterface, controlInterfaceId, in, out);
        }
        return null;
    }

    /** Claims the data interface; on a port already open it answers true and changes nothing. */
    @Override
    public boolean open() {
        if (!mOpened && !mClosed)
            mOpened = mConnection.claimInterface(mDataInterface, true);
        return mOpened;
    }

    /** Stops the read thread and releases the data interface. */
    @Override
    public void close() {
        mClosed = true;
        if (mRequest != null) {
            mRequest.close();
            mRequest = null;
        }
        if (mOpened)
            mConnection.releaseInterface(mDataInterface);
        mOpened = false;
    }

    @Override
    public void write(byte[] buffer) {
        mConnection.bulkTransfer(mOutEndpoint, buffer, buffer.length, TIMEOUT);
    }

    /** Keeps a request queued on the IN endpoint and hands each chunk received to the callback. */
    @Override
    public void read(final UsbReadCallback callback) {
        final UsbRequest request = new UsbRequest();
        request.initialize(mConnection, mInEndpoint);
        mRequest = request;
        new Thread() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(mInEndpoint.getMaxPacketSize());
                while (request.queue(buffer, buffer.capacity()) && mConnection.requestWait() == request) {
                    byte[] data = new byte[buffer.position()];
                    buffer.flip();
                    buffer.get(data);
                    buffer.clear();
                    if (data.length > 0)
                        callback.onReceivedData(data);
                }
            }
        }.start();
    }

    @Override
    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++)
            mLineCoding[i] = (byte) (baudRate >> (8 * i));
        setLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        mLineCoding[6] = (byte) dataBits;
        setLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        mLineCoding[4] = (byte) stopBits;
        setLineCoding();
    }

    @Override
    public void setParity(int parity) {
        mLineCoding[5] = (byte) parity;
        setLineCoding();
    }

    /** CDC-ACM has no flow control setting; off is the only one the app asks for. */
    @Override
    public void setFlowControl(int flowControl) {
    }

    private void setLineCoding() {
        mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                mControlInterfaceId, mLineCoding, mLineCoding.length, TIMEOUT);
    }
}
