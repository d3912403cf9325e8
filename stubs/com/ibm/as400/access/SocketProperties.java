/*
 * Stand-in for the jt400 class of this name: the connect timeout used by the stand-in AS400.
 */
package com.ibm.as400.access;

public class SocketProperties {

    private int loginTimeout = 0;

    /**
     * Milliseconds to wait for the connection; 0 waits without limit.
     */
    public void setLoginTimeout(int loginTimeout) {
        this.loginTimeout = loginTimeout;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }
}
