/*
 * Maps an XML login reply onto fields with the Simple XML framework. parse turns raw bytes into a
 * String and lets a Persister fill the annotated fields, and callers then read them through
 * getters. One instance carries either a successful login (email, auth, subscription flag, runaid,
 * ssourl, name, surname) or an error (code, message, reason). toString chooses which group to show
 * by whether errorCode is set.
 */
package com.belnodex.platform.net.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * strict = false makes the Persister skip XML elements that have no matching field instead of
 * failing on them.
 */
@Root(strict = false)
public class AutoLoginResponse {

    @Element(name = "email", required = false)
    private String email;

    @Element(name = "auth", required = false)
    private AuthResponse auth;

    /**
     * A Boolean object rather than a boolean, so an absent element stays null and callers can tell
     * it apart from false.
     */
    @Element(name = "issubscribed", required = false)
    private Boolean issubscribed;

    @Element(name = "runaid", required = false)
    private String runaid;

    @Element(name = "ssourl", required = false)
    private String ssourl;

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "surname", required = false)
    private String surname;

    /**
     * The XML element is named code but fills errorCode; when it is present, toString switches to
     * the error form.
     */
    @Element(name = "code", required = false)
    private String errorCode;

    @Element(name = "message", required = false)
    private String errorMessage;

    @Element(name = "reason", required = false)
    private String errorReason;

    /**
     * Decodes the bytes with the platform default charset before parsing. Malformed XML makes
     * Persister.read throw, and because every element is optional, elements missing from the
     * document leave their fields null.
     */
    public static AutoLoginResponse parse(byte[] raw) throws Exception {
        Persister serializer = new Persister();
        return serializer.read(AutoLoginResponse.class, new String(raw));
    }

    public AuthResponse getAuth() {
        return auth;
    }

    public Boolean getIssubscribed() {
        return issubscribed;
    }

    public String getEmail() {
        return email;
    }

    public String getRunaid() {
        return runaid;
    }

    public String getSsourl() {
        return ssourl;
    }

    public void setAuth(AuthResponse auth) {
        this.auth = auth;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIssubscribed(Boolean issubscribed) {
        this.issubscribed = issubscribed;
    }

    public void setRunaid(String runaid) {
        this.runaid = runaid;
    }

    public void setSsourl(String ssourl) {
        this.ssourl = ssourl;
    }

    @Override
    public String toString() {
        // name, surname and errorMessage appear in neither branch.
        if (errorCode != null) {
            return "AutoLoginResponse{" +
                    "errorCode='" + errorCode + '\'' +
                    ", errorReason='" + errorReason + '\'' +
                    '}';
        } else {
            return "AutoLoginResponse{" +
                    "runaid='" + runaid + '\'' +
                    ", email='" + email + '\'' +
                    ", auth=" + auth +
                    ", issubscribed=" + issubscribed +
                    ", ssourl='" + ssourl + '\'' +
                    '}';
        }
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
}
