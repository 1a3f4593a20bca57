package org.ifaa.android.manager.face;

/**
 * Stand-in for the IFAA framework's face recogniser of a phone's ROM: the members the client calls.
 * This one has no camera and no enrolled face: an authentication ends in error 101.
 */
public class IFAAFaceManager {
    private static final IFAAFaceManager INSTANCE = new IFAAFaceManager();

    public static IFAAFaceManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the ids of the enrolled faces
     */
    public int[] getIDList() {
        return new int[0];
    }

    public void authenticate(int reqId, int flags, AuthenticatorCallback callback) {
        callback.onAuthenticationError(101);
    }

    public void cancel(int reqId) {
    }

    /**
     * Receives the recogniser's events; subclasses override what they need.
     */
    public static class AuthenticatorCallback {
        public void onAuthenticationError(int errorCode) {
        }

        public void onAuthenticationStatus(int status) {
        }

        public void onAuthenticationSucceeded() {
        }

        public void onAuthenticationFailed(int errCode) {
        }
    }
}
