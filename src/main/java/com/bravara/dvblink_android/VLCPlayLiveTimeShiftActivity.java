package com.bravara.dvblink_android;

/**
 * The live player the guide starts when the server supports time shifting; it plays the same
 * intent extras as VLCPlayLiveActivity.
 */
public class VLCPlayLiveTimeShiftActivity extends VLCPlayLiveActivity {
}
