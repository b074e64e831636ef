/*
 * User data read from JSON by Jackson: each field takes the key named in its annotation, and keys
 * with no matching field are skipped. Most values, dates included, are kept as the strings
 * received; only daysLeft is numeric and tracking is a nested object. Some fields have setters so
 * code can change the profile after reading; the others are filled only by deserialization.
 */
package it.rcs.verticali.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfile {

    @JsonProperty("name")
    private String name;

    @JsonProperty("surname")
    private String surname;

    /**
     * username, password, sessionId and optinExpirationTimestamp have no setter; Jackson writes
     * them through the annotated fields.
     */
    @JsonProperty("username")
    private String username;

    @JsonProperty("password")
    private String password;

    @JsonProperty("idUser")
    private String idUser;

    /**
     * The JSON keys carry a prefix the field names drop, e.g. utente_provincia fills provincia.
     */
    @JsonProperty("utente_genere")
    private String genere;

    @JsonProperty("utente_eta")
    private String eta;

    @JsonProperty("utente_provincia")
    private String provincia;

    @JsonProperty("utente_stato")
    private String stato;

    @JsonProperty("sessionId")
    private String sessionId;

    /**
     * Kept as the raw string; no parsing or format check happens here.
     */
    @JsonProperty("expiredate")
    private String expiredate;

    @JsonProperty("startDate")
    private String startDate;

    @JsonProperty("prodotto_tipo")
    private String prodottoTipo;

    @JsonProperty("prodotto_id")
    private String prodottoId;

    /**
     * An absent key leaves 0.
     */
    @JsonProperty("daysLeft")
    private int daysLeft;

    @JsonDeserialize(as = Tracking.class)
    private Tracking tracking;

    @JsonProperty("optinExpirationTimestamp")
    private String optinExpirationTimestamp;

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

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getExpiredate() {
        return expiredate;
    }

    public void setExpiredate(String expiredate) {
        this.expiredate = expiredate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public String getGenere() {
        return genere;
    }

    public void setGenere(String genere) {
        this.genere = genere;
    }

    public String getEta() {
        return eta;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public String getStato() {
        return stato;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    public String getProdottoTipo() {
        return prodottoTipo;
    }

    public void setProdottoTipo(String prodottoTipo) {
        this.prodottoTipo = prodottoTipo;
    }

    public String getProdottoId() {
        return prodottoId;
    }

    public void setProdottoId(String prodottoId) {
        this.prodottoId = prodottoId;
    }

    public Tracking getTracking() {
        return tracking;
    }

    public String getOptinExpirationTimestamp() {
        return optinExpirationTimestamp;
    }
}
