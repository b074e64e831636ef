/*
 * Event carrying the user profile that Jackson reads from the JSON property login; the setter lets
 * code replace it.
 */
package it.rcs.verticali.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belnodex.platform.callback3.BaseEvent;

public class LoginHolder implements BaseEvent {

    @JsonProperty("login")
    private UserProfile login;

    public UserProfile getLogin() {
        return login;
    }

    public void setLogin(UserProfile login) {
        this.login = login;
    }
}
