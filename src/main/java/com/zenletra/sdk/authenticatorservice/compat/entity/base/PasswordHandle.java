/*
 * Builds a password handle: a salt plus a signature that the device hardware key makes over the
 * version, suid, salt and password. It also serialises the handle to and from bytes. A new handle
 * gets its salt either at random or derived deterministically from the suid and password. A second
 * constructor reuses an existing handle's version and salt, so only the signature is recomputed
 * for the given password. The encoded form holds the version, salt and signature but not the suid,
 * and setPasswordHandle restores only those three fields.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.base;

import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.EtasKeystore;
import com.zenletra.sdk.util.HashUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PasswordHandle {
    // 口令句柄默认版本
    public static final int DEFAULT_HANDLE_VERSION = 1;

    // SALT_SIZE
    public static final int DEFAULT_SALT_SIZE = 16;

    private int version;
    private byte[] suid;
    private byte[] salt;
    private byte[] signature;

    public PasswordHandle(){
    }

    public PasswordHandle( byte[] suid, byte[] pwd, boolean saltIsRandom ) throws AuthenticatorException {
        // Null or empty suid and password are rejected here, so calSalt and calSignature can read
        // their lengths without further checks.
        if(suid==null || suid.length<1 || pwd==null || pwd.length<1){
            throw new AuthenticatorException( "The password parameter is empty." );
        }

        this.version = DEFAULT_HANDLE_VERSION;
        this.suid = suid;
        // The salt must be assigned before calSignature runs, because the buffer size there reads
        // this.salt.
        this.salt = calSalt(suid, pwd, saltIsRandom);
        this.signature = calSignature(this.version, this.suid, this.salt, pwd);
    }

    /*
     * 沿用已有句柄的版本和盐，重新计算签名
     */
    public PasswordHandle( byte[] suid, byte[] pwd, PasswordHandle passwordHandle ) throws AuthenticatorException {
        // This constructor has no null or length checks. The passed handle must already carry a
        // version and a salt, for example one filled by setPasswordHandle.
        this.version = passwordHandle.getVersion();
        this.suid = suid;
        this.salt = passwordHandle.getSalt();
        this.signature = calSignature(this.version, this.suid, this.salt, pwd);
    }

    private byte[] calSalt(byte[] suid, byte[] pwd, boolean saltIsRandom) throws AuthenticatorException {
        byte[] salt;

        if( saltIsRandom ){
            salt = EtasKeystore.random( DEFAULT_SALT_SIZE );
        } else {
            try {
                ByteBuffer byteBuffer = ByteBuffer.allocate(suid.length + pwd.length);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                byteBuffer.put(suid);
                byteBuffer.put(pwd);

                // SHA-256 yields 32 bytes. The loop folds them to 16 by XORing the first half with
                // the second, so salt[0] = h[0] ^ h[16]. The same suid and password therefore
                // always give the same salt.
                byte[] pwdhash = HashUtils.digest(HashUtils.HashAlgorithm.SHA256.getAlgorithm(), byteBuffer.array());

                salt = new byte[DEFAULT_SALT_SIZE];
                for (int i = 0; i < salt.length; i++) {
                    salt[i] = (byte) (pwdhash[i] ^ pwdhash[i + salt.length]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new AuthenticatorException(e);
            }
        }

        return salt;
    }

    private byte[] calSignature(int version, byte[] suid, byte[] salt, byte[] pwd) throws AuthenticatorException {
        byte[] signature;
        try{
            // version(4)+suid.length(4)+suid+salt.length(4)+salt+pwd.length(4)+pwd
            ByteBuffer byteBuffer = ByteBuffer.allocate(4+4+suid.length+4+this.salt.length+4+pwd.length);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Example: an 8-byte suid, a 16-byte salt and a 6-byte password give 4+4+8+4+16+4+6 =
            // 46 bytes to sign.
            byteBuffer.putInt(version);
            byteBuffer.putInt(suid.length);
            byteBuffer.put(suid);
            byteBuffer.putInt(salt.length);
            byteBuffer.put(salt);
            byteBuffer.putInt(pwd.length);
            byteBuffer.put(pwd);

            // Any signing failure is rethrown as an AuthenticatorException that carries only the
            // original message.
            signature = DeviceManager.signByHwKey(byteBuffer.array());
        }catch(Exception e){
            e.printStackTrace();
            throw new AuthenticatorException(e.getMessage());
        }

        return signature;
    }

    public boolean setPasswordHandle( byte[] handleBuf ) {
        if (handleBuf==null || handleBuf.length<1) {
            return false;
        }

        try{
            ByteBuffer byteBuffer = ByteBuffer.wrap(handleBuf);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            this.version = byteBuffer.getInt();
            int saltSize = byteBuffer.getInt();
            // Each length is bounded by the bytes remaining before the array is allocated, so a
            // corrupt size returns false instead of throwing. Input too short even for a length
            // int is handled by the catch below.
            if (saltSize < 0 || saltSize > byteBuffer.remaining()) {
                return false;
            }
            this.salt = new byte[saltSize];
            byteBuffer.get(this.salt);
            int signatureSize = byteBuffer.getInt();
            if (signatureSize < 0 || signatureSize > byteBuffer.remaining()) {
                return false;
            }
            this.signature = new byte[signatureSize];
            byteBuffer.get(this.signature);

            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The salt and signature must be set first, by a constructor or by the setters, or the
     * allocation fails on null. Example: a 16-byte salt and a 256-byte signature encode to
     * 4+4+16+4+256 = 284 bytes.
     */
    public byte[] getEncoded(){
        // version(4)+salt.length(4)+salt+signature.length(4)+signature
        ByteBuffer byteBuffer = ByteBuffer.allocate(4+4+salt.length+4+signature.length);

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(version);
        byteBuffer.putInt(salt.length);
        byteBuffer.put(salt);
        byteBuffer.putInt(signature.length);
        byteBuffer.put(signature);

        return byteBuffer.array();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
