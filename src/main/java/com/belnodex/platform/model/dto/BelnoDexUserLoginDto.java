package com.belnodex.platform.model.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belnodex.platform.callback3.BaseEvent;

/**
 * Wraps the login object read from the login JSON field; its toString delegates to BelnoDexLoginDto.
 */
public class BelnoDexUserLoginDto implements BaseEvent {

    @JsonProperty(value = "login",required = false)
    private BelnoDexLoginDto login;

    public BelnoDexUserLoginDto(){}

    @Override
    public String toString() {
        return "UserLoginDto{" +
                "login=" + login +
                '}';
    }
}
