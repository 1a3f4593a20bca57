package org.ifaa.server;

import android.util.Base64;

import com.zenletra.sdk.authenticatorservice.compat.constants.CertEncodeType;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Stands in for the keys of the IFAA server, which can't be had: the project's own IFAA root
 * private key (its public half is the root that DeviceManager.verifyServer trusts) and a server
 * RSA key pair made at start-up. It makes the server certificate (the TA's CERT_CHAIN: LE
 * certCount, certAlgEncode, len|n, len|e, len|root signature over len|n|len|e) and the server's
 * SHA256withRSA signature over request data, as the server would.
 */
public final class IFAAServerKeys {

    private static final String ROOT_PRIVATE_KEY_PKCS8 = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCnjx6CQsDukgMk/zicdqd+f8vZtWZsL0kCNzrTtwdwHoRh"
            + "0BiEf+4Bf2euOlgofeVfIZUJ7y3xsHyl6a3bEDLEkC7i1lbpgoJTDpKEmU+7YB4nVC24nia1gW1FRh3PcFQrUF6baNwwKqnJ"
            + "PZNCV135jz9xL6xFzGJuqR5a63FRXN1frMhF116DWWNJvbqMNx9+yeWrGVwF+39EW8+/zt0EqveTRCj2Ap9Er0H/PZHhkZBF"
            + "f+t4IFV38VxjmVJzoSsE1iZprYHRsv/mNcUpDUyUi7ZLngr8fkoRg70pZFepmI0PcZkkfdCch4jKXeeZAS0sYFRh0zJXadLP"
            + "uzVfbgJxAgMBAAECggEAG9Vn3X6GOvsRP6ePuVnyd851x9vcwDLYn2AaSwn319WR6wec0wHHQQNvbx8s/sju/a7/6W8MRD4r"
            + "booTQbT+oe1LhI3TUSXHTVG54AHxnzAXwjO3Bphq2LK/uoartAY2TR2kIY+5J90maBHs8NO/fhGgGcawCMYrQbOhIbxDjh6o"
            + "EfQCujkDPz3CHIHmLQxugWw2CqCNfgwSMubRznCNP/noOW2fKIWFFeBblkP22OTnKt3vNfOBBs7gMYiRCUqZwtJ1sgNI2Wq7"
            + "uC6G/CnR0DWu7vhY0XS9WaGjJ6Al4ApJFeZD3Y2gm2gFcDAU7H13y+nUuZ2ST9TAENTFYyWhywKBgQDsnJs2ZXg6v6ykgWur"
            + "MMh+oIr2afrqgla2zI1UKIad+2gH+M6PkNSB4B2UB1eXQgyZin1jYrl716fzaKUoBLa5LL5mgn39WuT6zy4MEPgLeb3l730w"
            + "g71ayzavn2zjHQIP2H+sIa5Xz2CDejAHsKBecKSilyoiiJhMi6wokLPujwKBgQC1Sf91cN4uol16edN18bRcp0wOl6c6vp5k"
            + "k0usdicDutKBGMaYiJcPtZezSqvVqQmHu00q4hYQR73wv5VHlXpPem0HFbAOP2ONBcObWrrrrDYW4/5WfA5jFz8+HZDAfNQq"
            + "ve09cxWvWzGnQjLngGJOSJBOLovzkXclRlr52yd+/wKBgQCJZUccB0ARnUv7GswS1HkYTtFi1ZfGpXkFHTLUM9Q32M1IE8qe"
            + "w1MjN6j1VG4gf1IhtrGpDKL4rvnv9kwxOMuCK+FEVXIjtKxSmAv9Jb1jrIYBB1iC230RQ/+1a7YnC6ku2mEI62X5x4obztAl"
            + "JwN406BGadElzHvjtxd5Vs2lMQKBgD8QZMtn3gJ+/OG0K3lmAYYRtIWG/+eRk+wMyVBPMbc8cCn0gnFhYptWYlU+bpQ+30/W"
            + "OjvmtiInss1i9/0U5J1tSywhwULTjj/qd2c9orSFDbPc0Acp1J9n4Nos0sQDKJNNyo+Lz0lXAejbQHYD1S7CU2C/FHRAcCAJ"
            + "X3B3aj/lAoGAJ62T5gw6F7HTz78Wa4uzI71pOGc6YX0BCe4ZlVmglNuD1fTzdB5MprFK571sc6BAQoSd/Kssbuo7VxYe7jWi"
            + "i6VTshhRspGONb1InnYjy6PomZT/9FtrAGeMaX3fHztby25wJnjYRBiC2VEea4biJn6W8bkk1MLxs7N5E2iGAzU=";

    private static KeyPair serverKeyPair;

    private IFAAServerKeys() {
    }

    public static PrivateKey getRootPrivateKey() throws GeneralSecurityException {
        byte[] der = Base64.decode(ROOT_PRIVATE_KEY_PKCS8, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    public static synchronized KeyPair getServerKeyPair() throws GeneralSecurityException {
        if (serverKeyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            serverKeyPair = generator.generateKeyPair();
        }
        return serverKeyPair;
    }

    /** The server's certificate, signed by the IFAA root. */
    public static byte[] getCertChain() throws GeneralSecurityException {
        return makeCertChain((RSAPublicKey) getServerKeyPair().getPublic(), getRootPrivateKey());
    }

    /** A certificate for serverKey signed by signerKey, in the TA's CERT_CHAIN layout. */
    public static byte[] makeCertChain(RSAPublicKey serverKey, PrivateKey signerKey) throws GeneralSecurityException {
        byte[] n = unsigned(serverKey.getModulus());
        byte[] e = unsigned(serverKey.getPublicExponent());
        ByteBuffer signed = ByteBuffer.allocate(4 + n.length + 4 + e.length).order(ByteOrder.LITTLE_ENDIAN);
        signed.putInt(n.length).put(n).putInt(e.length).put(e);
        byte[] rootSign = sign(signerKey, signed.array());

        ByteBuffer cert = ByteBuffer.allocate(8 + signed.capacity() + 4 + rootSign.length).order(ByteOrder.LITTLE_ENDIAN);
        cert.putInt(1).putInt(CertEncodeType.CERT_ENCODE_ALG_IFAA.getValue());
        cert.put(signed.array()).putInt(rootSign.length).put(rootSign);
        return cert.array();
    }

    /** The server's signature over data (the value of REG_DATA, AUTH_DATA or DEREG_DATA). */
    public static byte[] sign(byte[] data) throws GeneralSecurityException {
        return sign(getServerKeyPair().getPrivate(), data);
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }
}
