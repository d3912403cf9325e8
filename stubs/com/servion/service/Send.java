/*
 * Stand-in for the SMS gateway's client class of this name: the send operation's argument.
 */
package com.servion.service;

public class Send {

    private Data data;

    public void setData(Data data) {
        this.data = data;
    }

    public Data getData() {
        return data;
    }
}
