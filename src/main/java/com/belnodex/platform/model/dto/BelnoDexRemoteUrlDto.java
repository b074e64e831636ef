package com.belnodex.platform.model.dto;

import java.util.Map;

/**
 * Classe che rappresenta l'url per risorse da back end
 */
public class BelnoDexRemoteUrlDto implements IBelnoDexUrl {

    private String path;
    private Map<String, String> headers;
    private Map<String, String> parameters;

    /**
     * Unlike the local variant, the path is returned unchanged as the URL.
     */
    public BelnoDexRemoteUrlDto(String path) {
        this.path = path;
    }

    /**
     * Headers exist only on the remote variant and are not part of IBelnoDexUrl.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String getUrl() {
        return path;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }
}
