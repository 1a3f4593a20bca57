package com.alderel.scsk;

import android.util.Base64;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

/** The CA's side for the web-page tests: answers a P10 with a signing certificate, an encryption certificate and its key. */
public final class H5TestCa {
    private final TestCerts ca;

    public H5TestCa() throws Exception {
        ca = new TestCerts("H5 Test CA");
    }

    public String caCert() throws Exception {
        return b64(ca.cert.getEncoded());
    }

    /** {signCert, encryptCert, encryptKey}: the encryption key's PKCS#8 sealed to the signing certificate's key. */
    public String[] answer(String p10) throws Exception {
        // The P10 arrives as single-line Base64, so NO_WRAP is used here and again in b64.
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(p10, Base64.NO_WRAP));
        X509Certificate sign = ca.issue(req);
        KeyPair enc = TestCerts.sm2();
        // The CA makes this key pair itself. The certificate is backdated one day, has five days
        // left and is not a CA.
        X509Certificate encCert = ca.issue(req.getSubject(), enc.getPublic(), 1, 5, false, null, null);
        // Sealed to the signing certificate's key, so only the holder of the P10's key can open
        // it.
        byte[] encKey = ScskKeyBlob.envelope(enc.getPrivate().getEncoded(), sign.getPublicKey());
        return new String[]{b64(sign.getEncoded()), b64(encCert.getEncoded()), b64(encKey)};
    }

    private static String b64(byte[] der) {
        return Base64.encodeToString(der, Base64.NO_WRAP);
    }
}
