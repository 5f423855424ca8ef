/*
 * Stand-in for the UsbSerialInterface of the com.felhr.usbserial library, which no registry
 * reachable here serves: only the members ArduinoRC calls, written from those calls. The line
 * setting values are the codes of a CDC line coding.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 0;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    boolean open();
    void close();
    void write(byte[] buffer);
    void read(UsbReadCallback callback);
    void setBaudRate(int baudRate);
    void setDataBits(int dataBits);
    void setStopBits(int stopBits);
    void setParity(int parity);
    void setFlowControl(int flowControl);

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
