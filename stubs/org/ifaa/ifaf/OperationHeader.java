package org.ifaa.ifaf;

/**
 * Stand-in for the IFAF protocol's operation header (IFAA SDK): carried from the server's request
 * into the authenticator's response unread.
 */
public class OperationHeader {
    private String upv;
    private String op;
    private String appID;
    private String serverData;

}
