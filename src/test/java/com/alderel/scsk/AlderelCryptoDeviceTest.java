package com.alderel.scsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

/** The kit's device jobs, as SafeEngineUtil drives them: license, key pair, PIN, then the keyed call. */
@RunWith(RobolectricTestRunner.class)
public class AlderelCryptoDeviceTest {
    private static final String LICENSE = "{\"deviceID\":\"device-1\"}";
    private static final String PIN = "123456";

    private static AlderelCryptoDevice device() throws Exception {
        AlderelCryptoDevice d = new AlderelCryptoDevice();
        d.setLicenseWithURL("http://engine-test.example/ucm/v4/", LICENSE);
        return d;
    }

    private static String failure(ThrowingCall call) throws Exception {
        try {
            call.run();
        } catch (ScskResultException e) {
            return e.getErrorMsg();
        }
        fail("no ScskResultException");
        return null;
    }

    private interface ThrowingCall {
        void run() throws Exception;
    }

    private static PKCS10CertificationRequest p10(AlderelCryptoDeviceResponse r) throws Exception {
        return new PKCS10CertificationRequest(Base64.decode(r.data, Base64.NO_WRAP));
    }

    private static boolean signedBySelf(PKCS10CertificationRequest p10) throws Exception {
        return p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(TestCerts.BC)
                .build(p10.getSubjectPublicKeyInfo()));
    }

    @Test
    public void sm2AndRsaKeyPairsGiveVerifiableP10s() throws Exception {
        AlderelCryptoDevice d = device();
        AlderelCryptoDeviceGenKeyPairResponse kp = d.genUCMkeyPairWithPin(PIN);
        assertFalse(kp.containerID.isEmpty());
        d.verifyUserPinWithUcmKey(kp.data, PIN);
        PKCS10CertificationRequest sm2 = p10(d.genSM2csrWithDN("/C=CN/CN=alice"));
        assertEquals("C=CN,CN=alice", sm2.getSubject().toString());
        assertEquals("1.2.156.10197.1.501", sm2.getSignatureAlgorithm().getAlgorithm().getId());
        assertTrue(signedBySelf(sm2));

        AlderelCryptoDeviceGenKeyPairResponse rsa = d.genRSAkeyPairWithPin(PIN);
        d.verifyUserPinWithUcmKey(rsa.data, PIN);
        PKCS10CertificationRequest r = p10(d.genRSAcsrWithDN("/C=CN/CN=bob", EnumGmAlgorithmID.SHA256));
        assertEquals("C=CN,CN=bob", r.getSubject().toString());
        assertEquals("1.2.840.113549.1.1.11", r.getSignatureAlgorithm().getAlgorithm().getId());
        assertTrue(signedBySelf(r));
    }

    @Test
    public void csrWithoutVerifiedPinFailsAsKeyNotLoaded() throws Exception {
        assertEquals("SCSK_ERROR_PRIKEY_NOT_LOAD", failure(() -> device().genSM2csrWithDN("/C=CN/CN=x")));
    }

    @Test
    public void pinVerifiesOnlyWhenRight() throws Exception {
        String blob = device().genUCMkeyPairWithPin(PIN).data;
        assertEquals(0, device().verifyUserPinWithUcmKey(blob, PIN).code);
        assertEquals("SCSK_ERROR_PRIVATE_KEY_PASSWORD", failure(() -> device().verifyUserPinWithUcmKey(blob, "654321")));
        assertEquals("SCSK_ERROR_INVALID_PRIVATE_KEY", failure(() -> device().verifyUserPinWithUcmKey("bm90IGEga2V5", PIN)));
    }

    @Test
    public void changedPinRewrapsTheKey() throws Exception {
        String blob = device().genUCMkeyPairWithPin(PIN).data;
        String changed = device().changeUserPinWithUcmKey(blob, PIN, "000000").data;
        assertEquals("SCSK_ERROR_PRIVATE_KEY_PASSWORD", failure(() -> device().verifyUserPinWithUcmKey(changed, PIN)));
        assertEquals(0, device().verifyUserPinWithUcmKey(changed, "000000").code);
        assertEquals("SCSK_ERROR_CHANGE_PASS", failure(() -> device().changeUserPinWithUcmKey(blob, "999999", "1")));
    }

    @Test
    public void signaturesVerifyAgainstTheIssuedCertificateAndNotForATamperedMessage() throws Exception {
        TestCerts ca = new TestCerts("root");
        byte[] msg = "pay 100".getBytes(StandardCharsets.UTF_8);
        byte[] tampered = "pay 900".getBytes(StandardCharsets.UTF_8);
        for (boolean rsa : new boolean[]{false, true}) {
            AlderelCryptoDevice d = device();
            String blob = rsa ? d.genRSAkeyPairWithPin(PIN).data : d.genUCMkeyPairWithPin(PIN).data;
            d.verifyUserPinWithUcmKey(blob, PIN);
            byte[] cert = ca.issue(p10(rsa ? d.genRSAcsrWithDN("/C=CN/CN=s", EnumGmAlgorithmID.SHA256)
                    : d.genSM2csrWithDN("/C=CN/CN=s"))).getEncoded();
            byte[] sig = Base64.decode((rsa ? d.doRSAsignatureWithRaw(msg, EnumGmAlgorithmID.SHA256)
                    : d.doSM2signatureWithRaw(msg)).data, Base64.NO_WRAP);
            int mode = rsa ? 1 : 0;
            assertEquals(0, AlderelSecKit.verifySignWithCert(cert, msg, sig, mode));
            assertEquals("SCSK_ERROR_VERIFY_SIGN", failure(() -> AlderelSecKit.verifySignWithCert(cert, tampered, sig, mode)));
        }
    }

    @Test
    public void envelopeToTheEncryptionCertificateOpensWithTheEncryptionKey() throws Exception {
        TestCerts ca = new TestCerts("root");
        AlderelCryptoDevice d = device();
        String blob = d.genUCMkeyPairWithPin(PIN).data;
        d.verifyUserPinWithUcmKey(blob, PIN);
        X509Certificate signCert = ca.issue(p10(d.genSM2csrWithDN("/C=CN/CN=e")));
        // the CA's encryption key pair: its private key comes back in an envelope to the signing certificate
        KeyPair enc = TestCerts.sm2();
        X509Certificate encCert = ca.issue(ca.name, enc.getPublic(), 1, 5, false, null, null);
        String encryptKey = device().encodeEnveloperWithCert(enc.getPrivate().getEncoded(), signCert.getEncoded()).data;

        String cipher = device().encodeEnveloperWithCert("明文 text".getBytes(StandardCharsets.UTF_8), encCert.getEncoded()).data;
        String plain = d.decodeEnveloperWithCipher(Base64.decode(cipher, Base64.NO_WRAP), encryptKey).data;
        assertEquals("明文 text", new String(Base64.decode(plain, Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals("SCSK_ERROR_DECODE_PRIKEY", failure(() -> d.decodeEnveloperWithCipher(
                Base64.decode(cipher, Base64.NO_WRAP), cipher)));
    }
}
