/*
 * Mutable pair of username and password passed into and returned from CredentialStore; toString
 * prints both fields.
 */
package com.belnodex.platform.credentials;

public class Credentials {

    private String username;

    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "Credentials [username=" + username + ", password=" + password + "]";
    }
}
