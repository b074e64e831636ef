/*
 * Holds login data that Jackson reads from the JSON keys token, username, password, nome and
 * cognome. Unknown keys are ignored and every key is optional, so absent ones stay null.
 */
package com.belnodex.platform.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BelnoDexLoginDto {

    @JsonProperty(value = "token", required = false)
    private String token;
    @JsonProperty(value = "username", required = false)
    private String username;
    @JsonProperty(value = "password", required = false)
    private String password;
    @JsonProperty(value = "nome", required = false)
    private String firstName;
    @JsonProperty(value = "cognome", required = false)
    private String lastName;

    /**
     * A null token or password prints as null and any other value as ***, so a log shows whether
     * the field was set without showing its content.
     */
    @Override
    public String toString() {
        // The output masks the token and password.
        return "LoginDto{" +
                "token='" + (token == null ? null : "***") + '\'' +
                ", user='" + username + '\'' +
                ", password='" + (password == null ? null : "***") + '\'' +
                ", nome='" + firstName + '\'' +
                ", cognome='" + lastName + '\'' +
                '}';
    }
}
