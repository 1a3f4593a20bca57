package org.ifaa.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the IFAA business server, which can't be had: a small HTTP server on 127.0.0.1
 * answering the client's seven actions from its own state. It keeps registrations by app id, user
 * and auth type, sends challenges signed with the server keys of IFAAServerKeys, checks the
 * signatures of the device key (for registrations) and user key (for authentications), provisions
 * device keys through the key sync sealed with its own transport key, and answers the IFAA codes
 * (0 ok, 2 token not found, 3 wrong param, 4 not match, 5 invalid signature, 7 wrong challenge,
 * 8 finger set changed, 11 no app id, 15 device key not found).
 */
public class IFAABizServer {
    /** App id the client's simple mode uses; its status query is answered with the next challenge. */
    public static final String SIMPLE_APPID = "com.esaninfo.simpleIFAA";
    private static final int PIN = 0x80000000;
    private static final int GESTURE = 0x40000000;

    private final HttpServer http;
    private final KeyPair transportKey;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    /** (appid, userid, authType) → registration */
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, Registration> byToken = new HashMap<>();
    /** Base64 challenge → what it was sent for */
    private final Map<String, Registration> challenges = new HashMap<>();
    private final Map<String, KeyPair> deviceKeys = new HashMap<>();
    private final Map<String, byte[]> hwKeys = new HashMap<>();

    private static class Registration {
        String appid, userid, token, deviceId, regInfo;
        int authType;
        boolean pending = true;
        PublicKey userKey;
        Set<String> authInfos = new HashSet<>();
        String pendingAuthInfo;
    }

    public IFAABizServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        transportKey = generator.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/ifaa";
    }

    /** The transport key's modulus, as the client's setting takes it (hex, leading 00). */
    public String getTransportModulus() {
        return "00" + String.format("%0512X", ((RSAPublicKey) transportKey.getPublic()).getModulus());
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            JsonObject reply;
            synchronized (this) {
                reply = answer(gson.fromJson(body.toString("UTF-8"), JsonObject.class));
            }
            byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    JsonObject answer(JsonObject request) throws Exception {
        String action = str(request, "action");
        JsonObject ifaa = request.getAsJsonObject("ifaa");
        JsonObject reply = new JsonObject();
        reply.addProperty("action", action);
        reply.add("transaction", request.get("transaction"));
        JsonObject out = new JsonObject();
        reply.add("ifaa", out);
        String appid = str(ifaa, "appid");
        String userid = str(ifaa, "userid");
        if (appid == null) {
            return code(reply, 11, "app id not found");
        }
        if ("request/register".equals(action)) {
            Integer authType = ifaa.has("authType") ? ifaa.get("authType").getAsInt() : null;
            if (userid == null || authType == null) {
                return code(reply, 3, "userid and authType are needed");
            }
            registerChallenge(out, appid, userid, authType);
        } else if ("response/register".equals(action)) {
            return finishRegister(reply, out, decodeIdentifyData(str(ifaa, "message")));
        } else if ("request/auth".equals(action) || "request/unregister".equals(action)) {
            Registration reg = byToken.get(str(ifaa, "token"));
            if (reg == null || reg.pending || !appid.equals(reg.appid)) {
                return code(reply, 2, "token not found");
            }
            if ("request/auth".equals(action)) {
                authChallenge(out, reg);
            } else {
                registrations.remove(key(reg.appid, reg.userid, reg.authType));
                byToken.remove(reg.token);
                out.addProperty("message", message(TagType.TAG_DEREG_REQUEST, TagType.TAG_DEREG_DATA,
                        reg.token.getBytes(), random(32), "Dereg", appid));
            }
        } else if ("response/auth".equals(action)) {
            return finishAuth(reply, out, decodeIdentifyData(str(ifaa, "message")));
        } else if ("request/addtemplateid".equals(action)) {
            return addTemplate(reply, decodeIdentifyData(str(ifaa, "message")));
        } else if ("request/cap".equals(action)) {
            int authType = ifaa.get("authType").getAsInt();
            Registration reg = registrations.get(key(appid, userid, authType));
            if (request.has("syncRequest")) {
                reply.addProperty("syncResponse", sync(str(request, "syncRequest"), str(ifaa, "deviceid"), reg));
            }
            if (SIMPLE_APPID.equals(appid)) {
                if (reg == null) {
                    reply.addProperty("action", "request/register");
                    registerChallenge(out, appid, userid, authType);
                } else {
                    reply.addProperty("action", "request/auth");
                    authChallenge(out, reg);
                }
            } else if (reg == null) {
                return code(reply, 2, "not registered");
            } else {
                out.addProperty("token", reg.token);
            }
        } else {
            return code(reply, 3, "unknown action " + action);
        }
        out.addProperty("code", 0);
        return reply;
    }

    private void registerChallenge(JsonObject out, String appid, String userid, int authType) throws Exception {
        Registration reg = new Registration();
        reg.appid = appid;
        reg.userid = userid;
        reg.authType = authType;
        reg.token = new BigInteger(1, random(16)).toString(16);
        byte[] challenge = random(32);
        challenges.put(b64(challenge), reg);
        out.addProperty("message", message(TagType.TAG_REG_REQUEST, TagType.TAG_REG_DATA,
                reg.token.getBytes(), challenge, "Reg", appid));
    }

    private void authChallenge(JsonObject out, Registration reg) throws Exception {
        byte[] challenge = random(32);
        challenges.put(b64(challenge), reg);
        out.addProperty("message", message(TagType.TAG_AUTH_REQUEST, TagType.TAG_AUTH_DATA,
                reg.token.getBytes(), challenge, "Auth", reg.appid));
    }

    private JsonObject finishRegister(JsonObject reply, JsonObject out, TLV response) throws Exception {
        TLV krd = response.findByTag(TagType.TAG_KRD.getValue());
        Registration reg = challenges.remove(b64(response.getValueByTag(TagType.TAG_CHALLENGE.getValue())));
        if (reg == null || !reg.pending || !reg.token.equals(new String(response.getValueByTag(TagType.TAG_TOKEN.getValue())))) {
            return code(reply, 7, "challenge not found");
        }
        reg.deviceId = new String(response.getValueByTag(TagType.TAG_DEVICE_ID.getValue()), StandardCharsets.US_ASCII);
        KeyPair device = deviceKeys.get(reg.deviceId);
        if (device == null) {
            return code(reply, 15, "device key not found");
        }
        if (!verify(device.getPublic(), krd.getValue(), response.getValueByTag(TagType.TAG_SIGNATURE.getValue()))) {
            return code(reply, 5, "invalid signature");
        }
        reg.userKey = ecKey(response.getValueByTag(TagType.TAG_PUBKEY.getValue()));
        reg.regInfo = b64(response.getValueByTag(TagType.TAG_REGINFO.getValue()));
        reg.authInfos.add(reg.regInfo);
        reg.pending = false;
        Registration old = registrations.put(key(reg.appid, reg.userid, reg.authType), reg);
        if (old != null) {
            byToken.remove(old.token);
        }
        byToken.put(reg.token, reg);
        out.addProperty("code", 0);
        out.addProperty("token", reg.token);
        out.addProperty("id", reg.token);
        return reply;
    }

    private JsonObject finishAuth(JsonObject reply, JsonObject out, TLV response) throws Exception {
        byte[] challenge = response.getValueByTag(TagType.TAG_CHALLENGE.getValue());
        Registration reg = challenges.remove(b64(challenge));
        int result = checkAuth(reg, response);
        if (result == 0) {
            byte[] authInfo = response.getValueByTag(TagType.TAG_AUTHINFO.getValue());
            boolean pwd = reg.authType == PIN || reg.authType == GESTURE;
            if (pwd && !Arrays.equals(authInfo, sha256(challenge, b64d(reg.regInfo)))) {
                result = 4;
            } else if (!pwd && !reg.authInfos.contains(b64(authInfo))) {
                reg.pendingAuthInfo = b64(authInfo);
                result = 8;
            }
        }
        if (result != 0) {
            return code(reply, result, "authentication refused");
        }
        out.addProperty("code", 0);
        out.addProperty("id", new BigInteger(1, random(8)).toString(16));
        return reply;
    }

    private int checkAuth(Registration reg, TLV response) throws Exception {
        if (reg == null) {
            return 7;
        }
        if (reg.pending || byToken.get(reg.token) != reg
                || !reg.token.equals(new String(response.getValueByTag(TagType.TAG_TOKEN.getValue())))) {
            return 2;
        }
        TLV signed = response.findByTag(TagType.TAG_SIGNED_DATA.getValue());
        return verify(reg.userKey, signed.getValue(), response.getValueByTag(TagType.TAG_SIGNATURE.getValue())) ? 0 : 5;
    }

    /** Accepts the finger set of an authentication refused with code 8, once its signature holds. */
    private JsonObject addTemplate(JsonObject reply, TLV response) throws Exception {
        Registration reg = byToken.get(new String(response.getValueByTag(TagType.TAG_TOKEN.getValue())));
        String authInfo = b64(response.getValueByTag(TagType.TAG_AUTHINFO.getValue()));
        if (reg == null || !authInfo.equals(reg.pendingAuthInfo)) {
            return code(reply, 2, "no template change pending");
        }
        TLV signed = response.findByTag(TagType.TAG_SIGNED_DATA.getValue());
        if (!verify(reg.userKey, signed.getValue(), response.getValueByTag(TagType.TAG_SIGNATURE.getValue()))) {
            return code(reply, 5, "invalid signature");
        }
        reg.authInfos.add(authInfo);
        reg.pendingAuthInfo = null;
        reply.getAsJsonObject("ifaa").addProperty("code", 0);
        return reply;
    }

    /**
     * Key sync: opens the client's pre-master secret with the transport key, derives the session key
     * as the client does, and seals the device key (PKCS#8), HW key and, for a registered user, its
     * auth info under it.
     */
    private String sync(String syncRequest, String deviceId, Registration reg) throws Exception {
        JsonObject request = gson.fromJson(new String(Base64.getMimeDecoder().decode(syncRequest),
                StandardCharsets.UTF_8), JsonObject.class);
        JsonObject clientKx = request.getAsJsonObject("keyExchange");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, transportKey.getPrivate());
        byte[] preMaster = rsa.doFinal(b64d(str(clientKx, "encMasterSecret")));
        byte[] serverRandom = random(32);
        byte[] iv = random(16);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(preMaster, "HmacSHA256"));
        mac.update("master secret".getBytes(StandardCharsets.UTF_8));
        mac.update(b64d(str(clientKx, "random")));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mac.doFinal(serverRandom), "AES"), new IvParameterSpec(iv));

        KeyPair device = deviceKeys.get(deviceId);
        if (device == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            device = generator.generateKeyPair();
            deviceKeys.put(deviceId, device);
            hwKeys.put(deviceId, random(32));
        }
        JsonObject kx = new JsonObject();
        kx.addProperty("random", b64(serverRandom));
        kx.addProperty("masterIv", b64(iv));
        JsonObject response = new JsonObject();
        response.add("keyExchange", kx);
        response.addProperty("encIfaaKey", b64(aes.doFinal(device.getPrivate().getEncoded())));
        response.addProperty("encHwkey", b64(aes.doFinal(hwKeys.get(deviceId))));
        if (reg != null) {
            // the client takes the synced key as the user's key too
            reg.userKey = device.getPublic();
            response.addProperty("encAuthInfo", b64(aes.doFinal(b64d(reg.regInfo))));
        }
        return b64(gson.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    /** Base64 of the IFAF request {header, signedData.identifyData} carrying the TA's TLV request. */
    private String message(TagType root, TagType dataTag, byte[] token, byte[] challenge, String op, String appid)
            throws Exception {
        TLV data = dir(dataTag, leaf(TagType.TAG_TOKEN, token), leaf(TagType.TAG_CHALLENGE, challenge));
        TLV request = dir(root, data, leaf(TagType.TAG_CERT_CHAIN, IFAAServerKeys.getCertChain()),
                leaf(TagType.TAG_SIGNATURE, IFAAServerKeys.sign(data.getValue())));
        JsonObject header = new JsonObject();
        header.addProperty("op", op);
        header.addProperty("appID", appid);
        JsonObject signedData = new JsonObject();
        signedData.addProperty("identifyData", Base64.getUrlEncoder().encodeToString(request.encode()));
        JsonObject ifaf = new JsonObject();
        ifaf.add("header", header);
        ifaf.add("signedData", signedData);
        return b64(gson.toJson(ifaf).getBytes(StandardCharsets.UTF_8));
    }

    private TLV decodeIdentifyData(String messageB64) throws Exception {
        JsonObject ifaf = gson.fromJson(new String(Base64.getMimeDecoder().decode(messageB64), StandardCharsets.UTF_8),
                JsonObject.class);
        TLV tlv = new TLV();
        tlv.decode(Base64.getUrlDecoder().decode(str(ifaf.getAsJsonObject("signedData"), "identifyData")));
        return tlv;
    }

    private static TLV leaf(TagType tag, byte[] value) {
        TLV tlv = new TLV(tag.getValue());
        tlv.setValue(value);
        return tlv;
    }

    private static TLV dir(TagType tag, TLV... children) {
        TLV tlv = new TLV(tag.getValue());
        tlv.setChildren(new ArrayList<>(Arrays.asList(children)));
        tlv.setValue(tlv.encodeValue());
        return tlv;
    }

    /** The TA's public key encoding: LE len|x|len|y of a P-256 point. */
    private static PublicKey ecKey(byte[] encoded) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
        byte[] x = new byte[buffer.getInt()];
        buffer.get(x);
        byte[] y = new byte[buffer.getInt()];
        buffer.get(y);
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), spec));
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] sign) {
        try {
            Signature signature = Signature.getInstance(key.getAlgorithm().contains("EC") ? "SHA256withECDSA" : "SHA256withRSA");
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(sign);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] sha256(byte[] a, byte[] b) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(a);
        return digest.digest(b);
    }

    private static JsonObject code(JsonObject reply, int code, String message) {
        JsonObject ifaa = reply.getAsJsonObject("ifaa");
        ifaa.addProperty("code", code);
        ifaa.addProperty("message", message);
        return reply;
    }

    private static String key(String appid, String userid, int authType) {
        return appid + "|" + userid + "|" + authType;
    }

    private static String str(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private byte[] random(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] b64d(String s) {
        return Base64.getMimeDecoder().decode(s);
    }
}
