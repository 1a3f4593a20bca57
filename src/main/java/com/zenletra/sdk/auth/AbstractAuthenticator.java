package com.zenletra.sdk.auth;

import android.content.Context;

import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;

import java.util.concurrent.CountDownLatch;

/**
 * Dispatches a message by its type: 2 register, 3 authenticate, 4 deregister.
 */
public abstract class AbstractAuthenticator implements IAuthenticator {
    protected Context context;

    @Override
    public void process(AuthenticatorMessage message, AuthenticatorCallback callback) {
        switch (message.getType()) {
            case 2:
                doRegister(message, callback);
                break;
            case 3:
                doAuthenticate(message, callback);
                break;
            case 4:
                doDeregister(message, callback);
                break;
            // Unknown types get result 101 at once, through the same callback.
            default:
                AuthenticatorResponse response = new AuthenticatorResponse();
                response.setType(message.getType());
                response.setResult(101);
                response.setErrorMessage("Unsupported operation " + message.getType());
                callback.onResult(response);
        }
    }

    /**
     * Blocks until the result comes and returns its data (null unless it succeeded).
     */
    @Override
    public String process(AuthenticatorMessage message) {
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback store the response. countDown/await
        // makes that write visible to the waiting thread.
        final AuthenticatorResponse[] holder = new AuthenticatorResponse[1];
        process(message, new AuthenticatorCallback() {
            @Override
            public void onStatus(int status) {
            }

            @Override
            public void onResult(AuthenticatorResponse response) {
                holder[0] = response;
                latch.countDown();
            }
        });
        try {
            // There is no timeout: this returns only after onResult or an interrupt. Calling it on
            // the thread that must deliver the result never returns.
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and returns null, the same as a failure.
            Thread.currentThread().interrupt();
            return null;
        }
        // Only result 100 counts as success. 101 or any other result gives null.
        return holder[0] != null && holder[0].getResult() == 100 ? holder[0].getData() : null;
    }

    protected abstract void doRegister(AuthenticatorMessage message, AuthenticatorCallback callback);

    protected abstract void doAuthenticate(AuthenticatorMessage message, AuthenticatorCallback callback);

    protected abstract void doDeregister(AuthenticatorMessage message, AuthenticatorCallback callback);
}
