/*
 * Contract shared by BelnoDexLocalUrlDto and BelnoDexRemoteUrlDto: a URL string, settable
 * parameters and location flags.
 */
package com.belnodex.platform.model.dto;

import java.io.Serializable;
import java.util.Map;

public interface IBelnoDexUrl extends Serializable {

    String getUrl();

    void setParameters(Map<String, String> parameters);

    boolean isLocal();

    boolean isRemote();

    Map<String,String> getParameters();
}
