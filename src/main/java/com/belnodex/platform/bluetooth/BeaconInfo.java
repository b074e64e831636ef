package com.belnodex.platform.bluetooth;

import java.io.Serializable;

/**
 * Serializable so lists of these can travel in intent extras and broadcasts.
 */
public class BeaconInfo implements Serializable {

    private String associatedItemId;
    private String uuid;
    /**
     * 0 means any major or minor when matching; after a match it holds the detected value.
     */
    private Integer major = 0; // Optional
    private Integer minor = 0; // Optional
    private Integer rssi; // (received signal strength indicator)
    private Long discoveredAt; // Timestamp
    private Integer attempts;

    public String getUuid() {
        return uuid;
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

    //TODO DA RIVEDERE
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Covers every field except associatedItemId, matching equals, so hash and equality stay
        // consistent. Mutable fields like rssi and attempts change the hash once a beacon is
        // detected.
        result = prime * result + ((attempts == null) ? 0 : attempts.hashCode());
        result = prime * result + ((major == null) ? 0 : major.hashCode());
        result = prime * result + ((minor == null) ? 0 : minor.hashCode());
        result = prime * result + ((rssi == null) ? 0 : rssi.hashCode());
        result = prime * result + ((discoveredAt == null) ? 0 : discoveredAt.hashCode());
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BeaconInfo other = (BeaconInfo) obj;
        if (attempts == null) {
            if (other.attempts != null)
                return false;
        } else if (!attempts.equals(other.attempts))
            return false;
        if (major == null) {
            if (other.major != null)
                return false;
        } else if (!major.equals(other.major))
            return false;
        if (minor == null) {
            if (other.minor != null)
                return false;
        } else if (!minor.equals(other.minor))
            return false;
        if (rssi == null) {
            if (other.rssi != null)
                return false;
        } else if (!rssi.equals(other.rssi))
            return false;
        if (discoveredAt == null) {
            if (other.discoveredAt != null)
                return false;
        } else if (!discoveredAt.equals(other.discoveredAt))
            return false;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        return true;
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
