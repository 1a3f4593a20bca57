package com.zenletra.sdk.authenticatorservice.compat.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenletra.sdk.authenticatorservice.common.message.Result;
import com.zenletra.sdk.authenticatorservice.common.ta.TACommands;
import com.zenletra.sdk.authenticatorservice.common.ta.TAInterationV1;
import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthInfoManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.EtasKeystore;
import com.zenletra.sdk.authenticatorservice.compat.manager.UserManager;
import com.zenletra.sdk.util.ByteUtils;
import com.valmeza.etas.testing.IfaaTestPhone;

import org.ifaa.server.IFAAServerKeys;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;


/**
 * Drives the software TA with requests built as the IFAA server and TAInterationV1 build them.
 */
@RunWith(RobolectricTestRunner.class)
public class IFAATAEntranceTest {
    /**
     * Only compared with the REG_TYPE the TA echoes back; the test gives the value no other
     * meaning.
     */
    private static final int PIN = Integer.MIN_VALUE;
    /**
     * The key entry is looked up by these same bytes in register, userStatus and dereg, so all
     * requests must carry the same token.
     */
    private static final byte[] TOKEN = "user-token-1".getBytes();
    private static final byte[] CHALLENGE = "challenge-0123456789".getBytes();
    private static final byte[] AUTH_INFO = "pin-password-handle".getBytes();

    private Application context;
    private KeyPair deviceKeys;

    /**
     * Runs before each test, so no key entry or status carries over from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IfaaTestPhone.reset(context);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        // A fresh P-256 pair each run; the KRD signature is checked against its public half, and
        // userKey reads the user key on its curve.
        deviceKeys = generator.generateKeyPair();
        assertTrue(DeviceManager.importDeviceKey(deviceKeys.getPrivate().getEncoded()));
        AuthInfoManager.getInstance().setCurrentAuthType(PIN);
        AuthInfoManager.getInstance().setCurrentAuthInfo(AUTH_INFO);
    }

    /**
     * Frames the request with TAInterationV1 and hands it to IFAATAEntrance.processCmd in-process;
     * status 0 means success in these tests.
     */
    private Result send(int command, byte[] data) {
        return TAInterationV1.sendCommandAndData(context,
                request -> IFAATAEntrance.processCmd(context, request), command, data);
    }

    private static TLV leaf(TagType tag, byte[] value) {
        TLV tlv = new TLV(tag.getValue());
        tlv.setValue(value);
        return tlv;
    }

    private static TLV dir(TagType tag, TLV... children) {
        TLV tlv = new TLV(tag.getValue());
        tlv.setChildren(Arrays.asList(children));
        return tlv;
    }

    /** root{data{TOKEN, CHALLENGE}, CERT_CHAIN, SIGNATURE over the data's value}. */
    private static byte[] request(TagType root, TagType dataTag, byte[] certChain, byte[] signed) throws Exception {
        TLV data = dir(dataTag, leaf(TagType.TAG_TOKEN, TOKEN), leaf(TagType.TAG_CHALLENGE, CHALLENGE));
        // With signed null the server signs the data TLV's encoded value, the children without the
        // data tag and length; any other bytes give a signature that does not match the data.
        byte[] sign = IFAAServerKeys.sign(signed != null ? signed : data.encodeValue());
        return dir(root, data, leaf(TagType.TAG_CERT_CHAIN, certChain), leaf(TagType.TAG_SIGNATURE, sign)).encode();
    }

    private static byte[] request(TagType root, TagType dataTag) throws Exception {
        return request(root, dataTag, IFAAServerKeys.getCertChain(), null);
    }

    private static TLV decode(byte[] bytes) throws Exception {
        TLV tlv = new TLV();
        tlv.decode(bytes);
        return tlv;
    }

    private static boolean verify(String alg, PublicKey key, byte[] data, byte[] sign) throws Exception {
        Signature signature = Signature.getInstance(alg);
        signature.initVerify(key);
        signature.update(data);
        return signature.verify(sign);
    }

    /**
     * Asserts status 0 first, so an error reply is never decoded as a response TLV.
     */
    private TLV register() throws Exception {
        Result result = send(TACommands.COMMAND_REG, request(TagType.TAG_REG_REQUEST, TagType.TAG_REG_DATA));
        assertEquals(0, result.getStatus());
        return decode(result.getData());
    }

    /**
     * 0 while TOKEN has no key entry, 1 once registered, as the status test shows.
     */
    private int userStatus() {
        Result result = send(TACommands.COMMAND_GET_USERSTATUS, TOKEN);
        assertEquals(0, result.getStatus());
        return ByteUtils.toInt(result.getData());
    }

    /** The user's public key from the KRD's PUBKEY: LE len|x|len|y on the device key's curve. */
    private PublicKey userKey(TLV regResponse) throws Exception {
        // Each length is a little-endian int, e.g. 20 00 00 00 followed by 32 bytes of x.
        ByteBuffer buffer = ByteBuffer.wrap(regResponse.getValueByTag(TagType.TAG_PUBKEY.getValue()))
                .order(ByteOrder.LITTLE_ENDIAN);
        byte[] x = new byte[buffer.getInt()];
        buffer.get(x);
        byte[] y = new byte[buffer.getInt()];
        buffer.get(y);
        // The point is only valid on the device key's curve, so the TA's user key must use that
        // curve too.
        ECPoint point = new ECPoint(new BigInteger(x), new BigInteger(y));
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(point, ((ECPublicKey) deviceKeys.getPublic()).getParams()));
    }

    @Test
    public void answersDeviceIdAndTaVersion() {
        Result id = send(TACommands.COMMAND_GETDEVICEID, null);
        assertEquals(0, id.getStatus());
        assertArrayEquals(DeviceManager.getDeviceId(context), id.getData());
        // 64 lowercase hex characters, i.e. 32 bytes hex-encoded.
        assertTrue(new String(id.getData()).matches("[0-9a-f]{64}"));

        Result version = send(TACommands.COMMAND_GET_TA_VERSION, null);
        assertEquals(0, version.getStatus());
        assertEquals(IFAAProtocolVersion.PROTOCOL_VERSION, ByteUtils.toInt(version.getData()));
    }

    @Test
    public void registerReturnsKrdSignedByDeviceKey() throws Exception {
        TLV response = register();

        assertEquals(TagType.TAG_REG_RESPONSE.getValue(), response.getTag());
        byte[] krd = response.getValueByTag(TagType.TAG_KRD.getValue());
        assertTrue(verify("SHA256withECDSA", deviceKeys.getPublic(), krd,
                response.getValueByTag(TagType.TAG_SIGNATURE.getValue())));
        assertArrayEquals(TOKEN, response.getValueByTag(TagType.TAG_TOKEN.getValue()));
        assertArrayEquals(CHALLENGE, response.getValueByTag(TagType.TAG_CHALLENGE.getValue()));
        // REGINFO echoes the auth info set in setUp.
        assertArrayEquals(AUTH_INFO, response.getValueByTag(TagType.TAG_REGINFO.getValue()));
        assertArrayEquals(DeviceManager.getDeviceId(context), response.getValueByTag(TagType.TAG_DEVICE_ID.getValue()));
        assertEquals(PIN, ByteUtils.toInt(response.getValueByTag(TagType.TAG_REG_TYPE.getValue())));
        assertTrue(UserManager.isKeyEntry(TOKEN));
    }

    @Test
    public void authenticateSignsWithUserKeyAndHashesPinInfoWithChallenge() throws Exception {
        PublicKey userKey = userKey(register());

        Result result = send(TACommands.COMMAND_AUTH, request(TagType.TAG_AUTH_REQUEST, TagType.TAG_AUTH_DATA));
        assertEquals(0, result.getStatus());
        TLV response = decode(result.getData());
        assertEquals(TagType.TAG_AUTH_RESPONSE.getValue(), response.getTag());
        byte[] signedData = response.getValueByTag(TagType.TAG_SIGNED_DATA.getValue());
        assertTrue(verify("SHA256withECDSA", userKey, signedData,
                response.getValueByTag(TagType.TAG_SIGNATURE.getValue())));
        // Challenge first, then the auth info: SHA-256(CHALLENGE || AUTH_INFO); the other order
        // gives a different digest.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(CHALLENGE);
        assertArrayEquals(sha256.digest(AUTH_INFO), response.getValueByTag(TagType.TAG_AUTHINFO.getValue()));
    }

    @Test
    public void userStatusFollowsRegistrationAndDeregistration() throws Exception {
        assertEquals(0, userStatus());
        register();
        assertEquals(1, userStatus());

        Result result = send(TACommands.COMMAND_DEREG, request(TagType.TAG_DEREG_REQUEST, TagType.TAG_DEREG_DATA));
        assertEquals(0, result.getStatus());
        assertFalse(UserManager.isKeyEntry(TOKEN));
        assertEquals(0, userStatus());
    }

    @Test
    public void registerRefusesServerCertNotFromRootAndBadServerSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Carries the real server public key but is signed by a throwaway RSA key rather than the
        // root, so only the chain check can fail; the request signature itself is valid.
        byte[] foreignCert = IFAAServerKeys.makeCertChain(
                (RSAPublicKey) IFAAServerKeys.getServerKeyPair().getPublic(), generator.generateKeyPair().getPrivate());
        Result result = send(TACommands.COMMAND_REG,
                request(TagType.TAG_REG_REQUEST, TagType.TAG_REG_DATA, foreignCert, null));
        assertEquals(0x7A00000A, result.getStatus());

        // The chain is right, but the signature covers "other data" instead of the data's value.
        result = send(TACommands.COMMAND_REG, request(TagType.TAG_REG_REQUEST, TagType.TAG_REG_DATA,
                IFAAServerKeys.getCertChain(), "other data".getBytes()));
        assertEquals(0x7A00000A, result.getStatus());
        // Neither refused request may leave a key entry behind.
        assertFalse(UserManager.isKeyEntry(TOKEN));
    }

    @Test
    public void unknownCommandAndMissingDeviceKeyAnswerTheirStatus() throws Exception {
        // 99 is not a command the TA handles.
        assertEquals(0x7A000004, send(99, null).getStatus());

        // With the device key gone, REG must answer its own status rather than throw.
        EtasKeystore.deleteKeyEntry(EtasKeystore.RegisterKeyAlias.IFAA_DEVICE_SIGNATURE_KEY);
        Result result = send(TACommands.COMMAND_REG, request(TagType.TAG_REG_REQUEST, TagType.TAG_REG_DATA));
        assertEquals(0x7A000016, result.getStatus());
    }
}
