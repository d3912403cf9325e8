/*
 * Stand-in for the SMS gateway's port type of this name.
 */
package com.servion.service;

public interface SmsserviceInterface {

    /**
     * Sends the request and returns the gateway's answer.
     */
    String send(Smse request) throws Exception;
}
