/*
 * Stand-in for Firebase Instance ID's InstanceIdResult, because Firebase Instance ID is not served
 * by Maven Central. It carries the token FirebaseInstanceId made on this machine.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
