package com.callalin.nexonanalyticssdk;

/**
 * Touch events on the game's screens, counted per activity when collection is on.
 */
public class NxDisplayEventInfo {

    public static boolean touchEventCollectionOn = true;

    /** Touches since the current activity came to the front; counted on the main thread. */
    public static int touchCount = 0;
}
