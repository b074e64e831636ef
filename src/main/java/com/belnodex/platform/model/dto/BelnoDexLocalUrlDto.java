package com.belnodex.platform.model.dto;

import java.util.Map;

/**
 * Classe che rappresenta l'url per risorse locali
 */
public class BelnoDexLocalUrlDto implements IBelnoDexUrl {

    private Map<String, String> parameters;
    private String path;

    /**
     * path is stored as given; getUrl prepends the scheme.
     */
    public BelnoDexLocalUrlDto(String path) {
        this.path = path;
    }

    @Override
    public Map<String, String> getParameters() {
        return this.parameters;
    }

    @Override
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String getUrl() {
        return "file://" + path;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isRemote() {
        return false;
    }
}
