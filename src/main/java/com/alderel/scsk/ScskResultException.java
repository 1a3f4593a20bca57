/*
 * Checked exception carrying a symbolic message and an optional integer code. getErrorCode returns
 * -1 when a constructor without a code was used, and getErrorMsg returns the same text as
 * getMessage.
 */
package com.alderel.scsk;

public class ScskResultException extends Exception{
    private int errorCode = -1;
    public   ScskResultException(String message){
        super(message);
    }

    public ScskResultException(String message,int errorCode){
        super(message);
        this.errorCode = errorCode;
    }
    public ScskResultException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, Throwable sets the message to the cause's toString(), or null when the
     * cause is null. errorCode stays at -1.
     */
    public ScskResultException(Throwable cause) {
        super(cause);
    }

    public int getErrorCode(){
        return errorCode;
    }

    public String getErrorMsg(){
        return super.getMessage();
    }
}
