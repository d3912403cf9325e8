/*
 * Stand-in for the SMS gateway's client class of this name: the request sent through the port.
 */
package com.servion.service;

public class Smse {

    private Send send;

    public void setSend(Send send) {
        this.send = send;
    }

    public Send getSend() {
        return send;
    }
}
