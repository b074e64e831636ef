/*
 * Stand-in for the Firebase Instance ID SDK type com.google.firebase.iid.InstanceIdResult,
 * written for this project (it is not the vendor's code). It just carries an id and a token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
