/*
 * Answers JAAS callbacks by giving the stored PIN to each PasswordCallback and rejecting any other
 * callback type with UnsupportedCallbackException. The PIN array is held by reference, so clearPIN
 * also overwrites the caller's array.
 */
package pl.edu.velvaro.adm.sign.card.card;

import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Podaje PIN karty dostawcy PKCS#11 (KeyStore.Builder i AuthProvider.login).
 */
public class PINCallbackHandler implements CallbackHandler {
    private final char[] PIN;

    public PINCallbackHandler(char[] PIN) {
        this.PIN = PIN;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (!(callback instanceof PasswordCallback)) {
                throw new UnsupportedCallbackException(callback);
            }
            ((PasswordCallback) callback).setPassword(PIN);
        }
    }

    public void clearPIN() {
        // Overwrites each character with '0' in place, leaving the array length unchanged.
        Arrays.fill(PIN, '0');
    }
}
