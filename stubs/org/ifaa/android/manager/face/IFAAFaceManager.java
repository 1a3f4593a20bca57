package org.ifaa.android.manager.face;

/**
 * Stand-in for the IFAA framework's face recogniser of a phone's ROM: the members the client calls.
 * A face is enrolled as a sample (enrollFace, as the system's face settings would); an
 * authentication waits until the camera is shown a face (presentFace), compares that sample with
 * the enrolled one and answers success or failure; cancel ends a waiting one with error 102.
 * With no face enrolled an authentication ends in error 101.
 */
public class IFAAFaceManager {
    private static final IFAAFaceManager INSTANCE = new IFAAFaceManager();
    /** largest mean difference per sample byte that still counts as the same face */
    private static final int MATCH_TOLERANCE = 16;
    private static final int ERROR_CANCELED = 102;
    private static final int ERROR_NO_FACE = 101;
    private static final int FAILED_NO_MATCH = 103;

    private byte[] mEnrolledFace;
    private AuthenticatorCallback mWaiting;

    public static IFAAFaceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Enrols the user's face (the system's face settings); null removes it.
     */
    public synchronized void enrollFace(byte[] sample) {
        mEnrolledFace = sample == null ? null : sample.clone();
    }

    /**
     * @return the ids of the enrolled faces
     */
    public synchronized int[] getIDList() {
        return mEnrolledFace == null ? new int[0] : new int[]{1};
    }

    public void authenticate(int reqId, int flags, AuthenticatorCallback callback) {
        synchronized (this) {
            if (mEnrolledFace != null) {
                mWaiting = callback;
                return;
            }
        }
        callback.onAuthenticationError(ERROR_NO_FACE);
    }

    /**
     * The camera sees a face: it is compared with the enrolled one.
     *
     * @return false when no authentication is waiting for a face
     */
    public boolean presentFace(byte[] sample) {
        AuthenticatorCallback callback;
        boolean same;
        synchronized (this) {
            callback = mWaiting;
            mWaiting = null;
            same = callback != null && matches(mEnrolledFace, sample);
        }
        if (callback == null) {
            return false;
        }
        if (same) {
            callback.onAuthenticationSucceeded();
        } else {
            callback.onAuthenticationFailed(FAILED_NO_MATCH);
        }
        return true;
    }

    private static boolean matches(byte[] enrolled, byte[] sample) {
        if (enrolled == null || sample == null || enrolled.length != sample.length || sample.length == 0) {
            return false;
        }
        long difference = 0;
        for (int i = 0; i < sample.length; i++) {
            difference += Math.abs((enrolled[i] & 0xff) - (sample[i] & 0xff));
        }
        return difference <= (long) MATCH_TOLERANCE * sample.length;
    }

    public void cancel(int reqId) {
        AuthenticatorCallback callback;
        synchronized (this) {
            callback = mWaiting;
            mWaiting = null;
        }
        if (callback != null) {
            callback.onAuthenticationError(ERROR_CANCELED);
        }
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
