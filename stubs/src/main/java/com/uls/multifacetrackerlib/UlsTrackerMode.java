// Stands in for the ULSee multi-face tracker library's com.uls.multifacetrackerlib.UlsTrackerMode (not served here).
package com.uls.multifacetrackerlib;

/** What the tracker follows. */
public enum UlsTrackerMode {
    TRACK_FACE_AND_POSE
}
