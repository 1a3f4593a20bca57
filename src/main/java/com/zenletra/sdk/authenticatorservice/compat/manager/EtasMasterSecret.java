package com.zenletra.sdk.authenticatorservice.compat.manager;

import android.util.Base64;

import com.valmeza.etas.model.json.IfaaRandom;
import com.valmeza.etas.model.json.KeyExchange;
import com.valmeza.etas.model.json.SessionKey;
import com.zenletra.sdk.auth.AuthenticatorLOG;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client side of the key sync: a random pre-master secret sealed with the server's transport key,
 * a session key HMAC-SHA256(preMaster, "master secret" | client random | server random), and
 * AES-256-CBC decryption of the keys the server sends under it.
 */
public class EtasMasterSecret {
    private static final int PRE_MASTER_LEN = 48;
    private final byte[] clientRandom = new IfaaRandom().getRandom();
    /**
     * Both secrets are fixed per instance, so createKeyExchange and calSession must run on the
     * same object for the keys to agree.
     */
    private final byte[] preMaster = EtasKeystore.random(PRE_MASTER_LEN);

    public KeyExchange createKeyExchange() {
        KeyExchange keyExchange = new KeyExchange();
        keyExchange.setRandom(Base64.encodeToString(clientRandom, Base64.NO_WRAP));
        try {
            byte[] enc = EtasKeystore.encrypt(EtasKeystore.RegisterKeyAlias.IFAA_TRANSPORT_ENCRYPT_KEY,
                    "RSA/ECB/PKCS1Padding", preMaster);
            keyExchange.setEncMasterSecret(Base64.encodeToString(enc, Base64.NO_WRAP));
        } catch (Exception e) {
            // On failure the exchange goes out with the random but without an encrypted secret.
            AuthenticatorLOG.error(e);
        }
        return keyExchange;
    }

    public SessionKey calSession(KeyExchange server) throws Exception {
        byte[] serverRandom = Base64.decode(server.getRandom(), Base64.DEFAULT);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(preMaster, "HmacSHA256"));
        // Label, then client random, then server random; the server must hash in the same order to
        // get the same key.
        mac.update("master secret".getBytes("UTF-8"));
        mac.update(clientRandom);
        SessionKey sessionKey = new SessionKey();
        // HMAC-SHA256 gives 32 bytes, the key size of AES-256.
        sessionKey.setKey(mac.doFinal(serverRandom));
        // The IV comes from the server as given, not from the derivation.
        sessionKey.setIv(Base64.decode(server.getMasterIv(), Base64.DEFAULT));
        return sessionKey;
    }

    /**
     * @return the plain bytes, or null when they don't decrypt
     */
    public byte[] decryptData(SessionKey sessionKey, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey.getKey(), "AES"),
                    new IvParameterSpec(sessionKey.getIv()));
            // A wrong key, IV or padding makes doFinal throw, which becomes null.
            return cipher.doFinal(data);
        } catch (Exception e) {
            AuthenticatorLOG.error(e);
            return null;
        }
    }
}
