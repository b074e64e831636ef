/*
 * Holds one watched iBeacon's identity (uuid, major, minor) plus what its latest detection
 * recorded: signal strength, time and the scan attempt count. The scanning service receives these
 * in serialized lists, fills in the detection fields when an advertisement matches, and broadcasts
 * them inside a BeaconList. Equality and hashing use only the identity fields, so removing entries
 * from a list matches by uuid, major and minor.
 */
package com.belnodex.platform.bluetooth;

import java.io.Serializable;

public class BeaconInfo implements Serializable {

    private String associatedItemId;
    private String uuid;
    /**
     * Zero means unset: the service's matcher skips the major check when it is zero, so with the
     * default 0 any advertised major matches.
     */
    private Integer major = 0; // Optional
    /**
     * Same rule as major: a zero minor matches any advertised minor.
     */
    private Integer minor = 0; // Optional
    /**
     * Written by the service from the scan callback when this beacon matches.
     */
    private Integer rssi; // (received signal strength indicator)
    /**
     * Milliseconds from System.currentTimeMillis at the moment of the match.
     */
    private Long discoveredAt; // Timestamp
    /**
     * The service's scanAttempts counter at the time of the match.
     */
    private Integer attempts;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public void setDiscoveredAt(Long currentTimeMillis) {
        this.discoveredAt = currentTimeMillis;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public void setAttempts(Integer scanAttempts) {
        this.attempts = scanAttempts;
    }

    /**
     * A watched beacon is named by uuid, major and minor; the values of a detection (rssi,
     * attempts, time) are left out, so a beacon still matches itself once detected.
     */
    @Override
    public int hashCode() {
        int result = (uuid == null) ? 0 : uuid.hashCode();
        result = 31 * result + ((major == null) ? 0 : major.hashCode());
        result = 31 * result + ((minor == null) ? 0 : minor.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        BeaconInfo other = (BeaconInfo) obj;
        // Objects.equals counts two nulls as equal, so two entries with no uuid and the same major
        // and minor are equal.
        return java.util.Objects.equals(uuid, other.uuid) && java.util.Objects.equals(major, other.major)
                && java.util.Objects.equals(minor, other.minor);
    }

    @Override
    public String toString() {
        return "BeaconInfo{" +
                "mAssociatedItemId='" + associatedItemId + '\'' +
                ", uiid='" + uuid + '\'' +
                ", major=" + major +
                ", minor=" + minor +
                ", rssi=" + rssi +
                ", timeOfDiscover=" + discoveredAt +
                ", attempts=" + attempts +
                '}';
    }
}
