// Stand-in for the Umeng social SDK (com.umeng.socialize): only the members DallaLor calls.
// The error type of UMAuthListener.onError (the stand-in never fails).
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {

    public SocializeException(String message) {
        super(message);
    }
}
