/*
 * Mutable holder for connection options: an enabled flag, server URL, API key, timeout and region.
 * The setters do no checking. Fields stay false, null or zero until set, and nothing here fixes
 * the unit of the timeout.
 */
package com.belnodex.platform.net.http;

public class ConnectionSettings {

    private boolean enabled;

    private String serverUrl;

    private String apiKey;

    private int timeout;

    private String region;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
