/*
 * Pairs an integer error code with the server's raw response text.
 */
package com.obvotix.updaterengine.OldServer;

public class ServerResults {
    public int errorCode;
    public String serverResponse;
}
