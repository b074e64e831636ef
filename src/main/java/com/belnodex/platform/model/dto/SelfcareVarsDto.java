/*
 * Holds a problem report that Jackson reads from JSON (idProblem, subject, messageBody,
 * parameters, toRecipients) and that toReport turns into newline-separated text. Only parameters
 * can be replaced after reading.
 */
package com.belnodex.platform.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties
public class SelfcareVarsDto {

    @JsonProperty("idProblem")
    private String idProblem;
    @JsonProperty("subject")
    private String subject;
    @JsonProperty("messageBody")
    private String messageBody;
    @JsonProperty("parameters")
    private List<String> parameters;
    @JsonProperty("toRecipients")
    private String toRecipients;

    public String getIdProblem() {
        return idProblem;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }

    public String getToRecipients() {
        return toRecipients;
    }

    /**
     * Builds the text line by line: the idProblem label, the message body, then the first nine
     * parameters, the first one prefixed with udid:. The list needs at least nine items, or get
     * throws IndexOutOfBoundsException; a null list throws NullPointerException. Items past index
     * 8 and the subject are left out, and a null body prints as null.
     */
    public String toReport(){

        String messageToSend = "";
        messageToSend += "idProblem: " + this.getIdProblem() + "\n";
        messageToSend += this.getMessageBody() + "\n";
        messageToSend += "udid: " + this.getParameters().get(0) + "\n";
        messageToSend += this.getParameters().get(1) + "\n";
        messageToSend += this.getParameters().get(2) + "\n";
        messageToSend += this.getParameters().get(3) + "\n";
        messageToSend += this.getParameters().get(4) + "\n";
        messageToSend += this.getParameters().get(5) + "\n";
        messageToSend += this.getParameters().get(6) + "\n";
        messageToSend += this.getParameters().get(7) + "\n";
        messageToSend += this.getParameters().get(8) + "\n";

        return messageToSend;
    }
}
