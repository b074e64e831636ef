/*
 * Serializable holder for the list of matched beacons that the scanning service broadcasts at the
 * end of a scan window.
 */
package com.belnodex.platform.bluetooth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//TODO INTERFACE
public class BeaconList implements Serializable {

    private List<BeaconInfo> beacons = new ArrayList<>();

    public void setBeacons(List<BeaconInfo> beacons) {
        this.beacons = beacons;
    }
}
