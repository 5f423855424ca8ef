package com.seltara.gemcode.arduinorc;

/**
 * Handler message codes; each value is distinct so a receiving Handler can switch on it.
 */
public interface Constants {

    // Handler message types
    int MESSAGE_STATE_CHANGE = 1;
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST = 5;

    // Bundle key names for Handler messages
    String DEVICE_NAME = "device_name";
    String TOAST = "toast";
}
