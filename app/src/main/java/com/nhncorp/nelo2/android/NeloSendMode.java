package com.nhncorp.nelo2.android;

/**
 * When logs may be sent: ALL over any connected network; the others only over Wi-Fi, keeping
 * events in the device file meanwhile, or dropping them (ONLY_WIFI_WITHOUT_FILE_SAVE).
 */
public enum NeloSendMode {
    ALL, ONLY_WIFI_WITH_FILE_SAVE, ONLY_WIFI_WITHOUT_FILE_SAVE;
}
