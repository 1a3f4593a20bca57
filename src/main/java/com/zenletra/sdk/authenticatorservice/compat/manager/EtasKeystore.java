/*
 * Wraps the Android KeyStore provider for an authenticator. It generates RSA, EC and AES keys
 * under string aliases, imports PKCS#8 private keys and raw secret keys supplied from outside, and
 * then signs, encrypts and decrypts with entries looked up by alias. Each method that touches the
 * store gets a new KeyStore instance and calls load(null) first, because the Android provider
 * needs that call but takes no stream or password. Calls that read or change the store hold one
 * shared static lock, so generation, import, deletion and lookup of an alias do not interleave
 * across threads. Importing a private key needs a certificate chain, so a built-in placeholder
 * certificate is attached and the public key is recomputed from the private key. The RSA encrypt
 * overload does not use the store at all; it builds a public key from a settable hex modulus.
 */
package com.zenletra.sdk.authenticatorservice.compat.manager;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.util.ECUtils;
import com.zenletra.sdk.util.HexUtils;
import com.zenletra.sdk.util.RSAUtils;
import com.zenletra.sdk.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class EtasKeystore {
   /**
    * Name under which the Android platform registers its keystore provider; the same literal is
    * the store type and the provider name passed to the generators below.
    */
   private static final String PROVIDER_NAME = "AndroidKeyStore";
   /**
    * Class-wide monitor. Every call builds its own KeyStore instance, so this lock, not an
    * instance, is what serializes concurrent access to the same aliases.
    */
   private static final Object sKeystoreLock = new Object();

   /**
    * Fills a new array of the requested length from a fresh SecureRandom. A size of 0 yields an
    * empty array, and a negative size throws NegativeArraySizeException when the array is
    * allocated.
    */
   public static byte[] random(int size) {
      SecureRandom sr = new SecureRandom();
      byte[] random = new byte[size];
      sr.nextBytes(random);
      return random;
   }

   /**
    * Returns true at the first registered provider whose name starts with the keystore provider
    * name. A null provider list, or no match, logs an error and returns false, so callers can
    * check this before any key method, which would otherwise fail with a provider or keystore
    * exception.
    */
   public static boolean isSupport() {
      boolean support = false;
      Provider[] allProviders = Security.getProviders();
      if(allProviders == null) {
         AuthenticatorLOG.error("no provider supported");
         return false;
      } else {
         for(Provider curProvider : allProviders) {
            if(curProvider.getName() != null && curProvider.getName().startsWith("AndroidKeyStore")) {
               support = true;
               AuthenticatorLOG.debug("found AndroidKeyStore provider");
               break;
            }
         }

         if(!support) {
            AuthenticatorLOG.error("AndroidKeyStore does not support.");
         }

         return support;
      }
   }

   /**
    * Generates a 2048-bit RSA pair inside the keystore under alias, and the entry persists there.
    * The returned pair wraps handles whose private half stays in the store. The branch is chosen
    * by API level, since KeyGenParameterSpec only exists from Android M.
    */
   public static KeyPair genRsaKeyPair(String alias) throws InvalidAlgorithmParameterException, NoSuchProviderException,
           NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {

      synchronized(sKeystoreLock) {
         KeyPair keyPair = null;
         KeyStore keyStore;
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // Limits the key to signing and verifying with PKCS#1 v1.5 padding and SHA-256 or
            // SHA-512, so sign() must be given a matching name such as SHA256withRSA; the keystore
            // refuses other digests or paddings for this key.
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY );
            spec.setKeySize(2048)
                    .setSignaturePaddings("PKCS1")
                    .setDigests("SHA-256", "SHA-512");


            KeyGenParameterSpec keySpec = spec.build();
            keyPairGenerator.initialize(keySpec);
            keyPair = keyPairGenerator.generateKeyPair();
         } else {
            // The generated key pair is also stored in the Android KeyStore under the given alias
            Context context = EtasContextManager.getInstance().getContext();
            // The older spec must carry a self-signed certificate subject, serial and validity.
            // The validity runs from now to ten years later, and the alias becomes the CN, e.g.
            // alias "k1" gives a subject starting "CN=k1".
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 10);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setKeySize(2048)
                    .setSubject(new X500Principal(String.format("CN=%s, O=valmeza", alias)))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            keyPair = generator.generateKeyPair();
         }
         return keyPair;
      }
   }

   /**
    * Generates an EC signing pair in the keystore under alias. Below API level M it throws
    * AuthenticatorException before touching the store.
    */
   public static KeyPair genEcKeyPair(String alias)
           throws AuthenticatorException, InvalidAlgorithmParameterException, NoSuchProviderException,
           NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {

      synchronized (sKeystoreLock) {
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new AuthenticatorException("\"Current SDK version(\" + android.os.Build.VERSION.SDK_INT + \") is not supported.\"");
         }

         KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
         keyStore.load(null);

         KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
         // Names the NIST P-256 curve; with the digests below, a matching sign() algorithm is
         // SHA256withECDSA or SHA512withECDSA.
         ECGenParameterSpec ecGenSpec = new ECGenParameterSpec("prime256v1");
         KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
         spec.setDigests("SHA-256", "SHA-512")
                 .setAlgorithmParameterSpec(ecGenSpec);
         KeyGenParameterSpec keySpec = spec.build();
         keyPairGenerator.initialize(keySpec);
         return keyPairGenerator.generateKeyPair();
      }
   }

   /**
    * Creates an AES key in the keystore that can only encrypt and decrypt with CBC and PKCS7
    * padding. The key material never leaves the store; crypto() later reloads the handle by alias.
    * Below API level M it throws before doing anything.
    */
   public static Key genAESKey(String alias) throws AuthenticatorException, InvalidAlgorithmParameterException,
           NoSuchProviderException, NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
      synchronized(sKeystoreLock) {
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new AuthenticatorException("\"Current SDK version(\" + android.os.Build.VERSION.SDK_INT + \") is not supported.\"");
         }

         KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
         KeyGenParameterSpec keySpec = specBuilder
                 .setBlockModes("CBC")
                 .setEncryptionPaddings("PKCS7Padding")
                 .setRandomizedEncryptionRequired(false)
                 .build();
         KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
         keyGenerator.init(keySpec);
         return keyGenerator.generateKey();
      }
   }

   /**
    * Replaces whatever is stored under alias with the PKCS#8 private key in prikey, guessing its
    * algorithm. It tries the API-dependent default first and, only when the KeyFactory rejects the
    * encoding with InvalidKeySpecException, the other one. For example, on API M or later an RSA
    * key first fails as EC and is then imported as RSA. Every other failure, including a failed
    * retry, is logged and rethrown as AuthenticatorException.
    */
   public static void importKeyPair(String alias, byte[] prikey) throws AuthenticatorException {

      //first try to restore prikey with defaultKeyAlg,
      //on InvalidKeySpecException retry with retryKeyAlg
      String defaultKeyAlg;
      String retryKeyAlg;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         defaultKeyAlg = "EC";
         retryKeyAlg = "RSA";
      } else {
         defaultKeyAlg = "RSA";
         retryKeyAlg = "EC";
      }


      try {
         // The delete comes before the first attempt, so when both algorithms fail the alias is
         // left with no entry at all.
         EtasKeystore.deleteKeyEntry(alias);
         //try defaultKeyAlg first
         EtasKeystore.importKeyPair(alias, defaultKeyAlg, prikey);

      }
      catch (AuthenticatorException | KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
         AuthenticatorLOG.error(e);
         throw new AuthenticatorException(e);

      }
      catch (InvalidKeySpecException e) {
         //if error on InvalidKeySpecException, then retry restore prikey with retryKeyAlg

         try {
            // No second delete is needed here, because the first attempt failed in
            // generatePrivate, before anything was written to the store.
            EtasKeystore.importKeyPair(alias, retryKeyAlg, prikey);

         } catch (Exception retryKeyAlgException) {
            AuthenticatorLOG.error(retryKeyAlgException);
            throw new AuthenticatorException(e);
         }
      }

   }


   /**
    * import key pair
    */
   public static void importKeyPair(String alias, String algorithm, byte[] prikey)
           throws AuthenticatorException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, InvalidKeySpecException {

         // Decodes prikey as PKCS#8 with the software KeyFactory for algorithm, derives the public
         // key, wraps both with a placeholder certificate, and stores them under alias. A wrong
         // algorithm throws InvalidKeySpecException before the store is loaded, which is what the
         // two-argument overload relies on to retry.
         synchronized (sKeystoreLock) {

            PKCS8EncodedKeySpec priPkcs8 = new PKCS8EncodedKeySpec(prikey);
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            PrivateKey priKey = keyFactory.generatePrivate(priPkcs8);
            // The derived public key only selects which fixed certificate is used. Its algorithm
            // name, "RSA" or "EC", picks the branch there and the padding rule below.
            PublicKey pubKey = getPublicKey(priKey);

            //Certificate passed to KeyStore.PrivateKeyEntry() must not be null
            Certificate certificate = generateFackCertificate(priKey, pubKey);
            Certificate[] certChain = new Certificate[]{certificate};

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
               keyStore.load(null);
               KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(priKey, certChain);
               // Imported keys may only sign, with SHA-256 or SHA-512. RSA keys also get PKCS#1
               // padding, so they accept the same Signature names as generated keys.
               KeyProtection.Builder builder = new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN).setDigests("SHA-256", "SHA-512");

               if (pubKey.getAlgorithm().contains("RSA")) {
                  builder.setSignaturePaddings("PKCS1");
               }
               KeyProtection protection = builder.build();
               keyStore.setEntry(alias, entry, protection);
            }

            else {
               KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
               keyStore.load(null);
               KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(priKey, certChain);
               // KeyProtection does not exist before API level M, so the entry is stored with null
               // protection parameters.
               keyStore.setEntry(alias, entry, null);
            }
         }
   }

   /**
    * Stores the raw bytes in key under alias as a SecretKeyEntry named by algorithm, on API level
    * M and later only. The entry's KeyProtection grants the signing purpose. SecretKeySpec throws
    * IllegalArgumentException on a null or empty key or a null algorithm, before the store is
    * changed.
    */
   public static void importSecretKey(String alias, String algorithm, byte[] key)
           throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, AuthenticatorException {

      synchronized(sKeystoreLock) {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new AuthenticatorException("\"Current SDK version(\" + android.os.Build.VERSION.SDK_INT + \") is not supported.\"");
         }

         KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
         keyStore.load(null);

         SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithm);
         KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(secretKeySpec);
         KeyProtection.Builder builder = new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN);
         keyStore.setEntry(alias, entry, builder.build());

      }

   }

   /**
    * Recomputes the public key from a private key by testing the algorithm name and handing off to
    * the RSA or EC helper; a name containing neither returns null. The casts expect the key types
    * produced by KeyFactory.generatePrivate, as in the import path.
    */
   public static PublicKey getPublicKey(PrivateKey priKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
      synchronized(sKeystoreLock) {

         PublicKey pub = null;

         if(priKey.getAlgorithm().contains("RSA")) {
            final RSAPrivateKey rsapri = (RSAPrivateKey) priKey;
            pub = RSAUtils.getPublicKey(rsapri);
         }
         else if(priKey.getAlgorithm().contains("EC")) {
            final ECPrivateKey ecpri = (ECPrivateKey) priKey;
            pub = ECUtils.getPublicKey(ecpri);
         }
         return pub;
      }
   }

   // Returns a fixed placeholder certificate (CN=fake) matching the key algorithm
   public static Certificate generateFackCertificate(PrivateKey privateKey, PublicKey publicKey) throws CertificateException {
      byte[] cert = null;

      // The bytes depend only on the algorithm name: every RSA key gets the same certificate, and
      // so does every EC key.
      if(publicKey.getAlgorithm().contains("RSA")) {
         cert = new byte[]{48, -126, 2, -105, 48, -126, 1, 127, -96, 3, 2, 1, 2, 2, 1, 1, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 13, 5, 0, 48, 15, 49, 13, 48, 11, 6, 3, 85, 4, 3, 19, 4, 102, 97, 107, 101, 48, 30, 23, 13, 55, 48, 48, 49, 48, 49, 48, 48, 48, 48, 48, 48, 90, 23, 13, 52, 56, 48, 49, 48, 49, 48, 48, 48, 48, 48, 48, 90, 48, 15, 49, 13, 48, 11, 6, 3, 85, 4, 3, 19, 4, 102, 97, 107, 101, 48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1, 0, -27, 127, -57, -95, 33, -84, -128, -47, -101, -124, -19, 110, 72, 110, 55, 127, 52, -114, -54, 120, -104, 19, -118, 111, -31, -49, -125, 104, -17, -13, -52, 11, -6, 54, -94, -3, -128, -61, -79, 56, -78, -84, 16, -60, 74, 25, -34, -91, -18, 87, 27, 4, 65, -56, -87, 76, 2, 78, -120, -55, -97, 20, -76, 122, -53, -40, 49, -118, -61, 37, -114, 40, 15, -91, 81, -8, -106, 2, 41, 92, -22, 88, -82, 30, -19, 89, -10, -111, -19, -33, -43, 107, 24, 38, -39, -102, 76, 42, 21, 31, 17, -43, -125, -86, 122, 29, -95, 89, 42, -59, 109, -57, 76, 17, -4, -24, -74, -13, 71, -46, -22, -88, 101, 62, -83, -103, -63, -65, -28, 37, -13, 90, -109, 126, 10, -31, 63, 36, -42, 105, 100, 63, 48, -102, 114, 97, 49, 23, -104, -45, -10, 23, -78, -35, -117, 61, 42, -72, -81, -97, -90, -12, 6, 73, 114, -27, 76, 41, -88, -16, -22, 83, 76, -90, 18, 102, -24, -53, 28, 14, -36, -111, 10, 24, 44, -103, -78, -43, 117, -53, -99, 48, -80, 109, -51, -88, -68, 112, -86, -100, -51, -117, 44, 0, -22, -90, -104, 24, -2, -77, 19, -62, -124, 33, 82, -83, 81, -101, -22, -58, -42, -93, 35, -15, -38, 3, -3, -38, -79, 123, 42, 24, -18, -110, 27, -6, 7, 26, -29, -84, -68, -60, -67, -102, 58, -56, 73, -12, -10, -22, -81, 76, 16, -70, 78, -57, 2, 3, 1, 0, 1, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 13, 5, 0, 3, -126, 1, 1, 0, -68, 107, -61, -51, -22, -126, -122, 22, 95, 97, -58, -87, 2, 39, 127, -18, -78, -124, -64, 70, 49, -60, -5, -128, -63, 110, 84, -73, -7, 126, 126, -22, 30, -108, -83, 28, -73, -90, 83, -46, 120, 62, -90, -12, -81, -49, -113, 88, 90, -96, -18, 42, 6, 27, -75, -32, 75, -82, -6, 10, -82, 37, -90, -93, -43, 62, -36, 11, 77, 95, 125, 86, 119, 97, 97, -93, -42, 107, -118, -121, 122, 48, -101, -53, -19, 56, 37, -82, 124, -77, -96, -19, -9, -96, -4, 119, -81, 80, -22, -31, 39, -39, -127, -36, -40, 82, -60, -89, -30, 65, 31, 56, -42, -87, 113, -68, 55, 122, -35, 58, -16, 13, -48, -99, 36, 33, 56, 1, 12, -21, -126, -42, 115, 6, 11, -61, 109, -124, -79, 80, 34, -72, -27, 81, 37, -102, 114, 23, 123, -46, 93, 80, 31, 75, -52, -10, -73, -102, -50, 0, -14, 103, -124, -59, -32, 61, -52, -9, 104, 30, 7, 13, 8, 106, 71, -67, 93, -24, -82, 64, 64, 87, -12, 87, 115, -38, 56, 50, -108, 21, 27, 77, -67, -66, 75, 6, -31, 76, -24, -93, 30, 14, -66, 101, 68, -106, 66, 87, -62, 78, 44, -6, 104, -21, 69, 17, -3, 93, -98, 70, -44, -16, -98, 20, 118, 52, 107, -1, -75, -125, -105, 79, -96, 59, -79, -45, 68, 77, -38, 96, 116, -89, 68, 94, -20, 127, 114, -124, 68, 96, -125, -42, 94, 21, -109, -93};
      }
      else if(publicKey.getAlgorithm().contains("EC")) {
         // self-signed ecdsa-with-SHA256 certificate, CN=fake, P-256 key
         cert = new byte[]{48, -126, 1, 10, 48, -127, -79, -96, 3, 2, 1, 2, 2, 1, 1, 48, 10, 6, 8, 42, -122, 72, -50, 61, 4, 3, 2, 48, 15, 49, 13, 48, 11, 6, 3, 85, 4, 3, 19, 4, 102, 97, 107, 101, 48, 30, 23, 13, 55, 48, 48, 49, 48, 49, 48, 48, 48, 48, 48, 48, 90, 23, 13, 52, 56, 48, 49, 48, 49, 48, 48, 48, 48, 48, 48, 90, 48, 15, 49, 13, 48, 11, 6, 3, 85, 4, 3, 19, 4, 102, 97, 107, 101, 48, 89, 48, 19, 6, 7, 42, -122, 72, -50, 61, 2, 1, 6, 8, 42, -122, 72, -50, 61, 3, 1, 7, 3, 66, 0, 4, -72, 114, 68, 59, 7, 23, -48, -68, 85, 61, 93, 97, 88, -124, 36, 33, 7, -86, -103, -88, 28, 97, -59, 117, 74, -14, 93, -33, 47, -26, -14, 107, 68, -40, -61, 28, 4, 83, -57, -71, -43, -48, 104, -88, -123, 89, -31, -60, -57, 110, 30, -101, -117, 40, 79, -80, 4, -83, -102, 74, -39, -81, -77, -16, 48, 10, 6, 8, 42, -122, 72, -50, 61, 4, 3, 2, 3, 72, 0, 48, 69, 2, 32, 57, 93, -101, 18, -48, -101, -105, 32, -44, -42, -22, -87, -23, 42, 111, 89, 1, 45, 87, -87, 74, 3, -68, 101, -67, 63, -91, 18, 126, 57, 113, 21, 2, 33, 0, -41, -42, -43, 65, 105, 106, -97, -7, -116, -103, -28, 118, 43, -75, -92, -81, 38, -66, -104, -101, -92, 69, 31, 111, -102, 85, -39, -66, -41, 111, -113, 70};
      }

      // Parses the DER bytes with the standard X.509 factory on each call; malformed input
      // surfaces as CertificateException.
      CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
      InputStream in = new ByteArrayInputStream(cert);
      return cerFactory.generateCertificate(in);
   }

   /**
    * Removes the key and its certificate stored under alias; the import path calls this before
    * writing a new entry.
    */
   public static void deleteKeyEntry(String alias) throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, AuthenticatorException {
      synchronized(sKeystoreLock) {
         KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
         ks.load(null);
         ks.deleteEntry(alias);
      }
   }

   /**
    * True only when alias holds a key entry, private or secret. A missing alias, or one holding
    * only a certificate, gives false.
    */
   public static boolean isKeyEntry(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
      synchronized(sKeystoreLock) {
         KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
         ks.load(null);
         return ks.isKeyEntry(alias);
      }
   }

   /**
    * Looks up alias with a null password. A missing alias makes getKey return null, which is
    * passed through. An alias holding a private key fails the cast with ClassCastException.
    */
   public static SecretKey getSecretKey(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException, AuthenticatorException {
      synchronized(sKeystoreLock) {
         KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
         ks.load(null);
         return (SecretKey)ks.getKey(alias, null);
      }
   }

   /**
    * Returns the keystore handle for the private key under alias, or null when the alias is
    * absent; the handle is meant for Signature.initSign, as in sign().
    */
   public static PrivateKey getPrivateKey(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException, AuthenticatorException {
      synchronized(sKeystoreLock) {
         KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
         ks.load(null);
         return (PrivateKey)ks.getKey(alias, null);
      }
   }

   /**
    * Reads the public key from the certificate stored with alias, not from the key entry itself. A
    * missing alias gives a null certificate, and the call then throws NullPointerException.
    */
   public static PublicKey getPublicKey(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {
      synchronized(sKeystoreLock) {
         KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
         keyStore.load(null);
         return keyStore.getCertificate(alias).getPublicKey();
      }
   }

   /**
    * Signs data in one pass with the private key under alias. algorithm must match the digest and
    * padding the key was created or imported with, e.g. SHA256withRSA or SHA256withECDSA, or the
    * keystore refuses the operation. Signature.getInstance without a provider lets the platform
    * pick one that accepts keystore keys.
    */
   public static byte[] sign(String alias, String algorithm, byte[] data) throws UnrecoverableEntryException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, InvalidKeyException, SignatureException, NoSuchProviderException {
      synchronized(sKeystoreLock) {
         KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
         ks.load(null);
         PrivateKey prikey = (PrivateKey)ks.getKey(alias, null);
         Signature signature = Signature.getInstance(algorithm);
         signature.initSign(prikey);
         signature.update(data);
         return signature.sign();
      }
   }

   /**
    * Hex modulus of the IFAA server's transport key (exponent F4): the server's identity, a setting
    * like its address; by default the given server's.
    */
   private static String transportModulus = "00" + "E867232CC350608F6F524EEC3B674B1B7A0A772E503CC0E20320205AD0DB7F74FB435BA42A470D95CD931FF8B11EB0E706B27B2DC33C527D28AF5E1AF9373C68BA8ED7D188802B97CFECDE400F3CA3CA3364172060B68895E393E2EB00BB4042EA07E2A8960EC8EF7DEE0D607E67D0CBD1AC0A87B0A8347BC67388DD3B71F10500C9C76B1A75E543A15E5031591A942AE46675EFC96C71FCCB81DF25C2C0EEF63466758D0485A1F0A2D9ECBC64B2051C6650207A093426318CDE6760C1B46BF70D5785112F818AAC9DEDFEC36827D9921DF0F46E337CD7F8DDF42B61A7E31AD75E7241CD9EA0A7A0FBD041E92DAAF528C456CA051FB295B49F5E1DB9476F7245";

   /**
    * Replaces the hex modulus that later RSA encrypt calls read. The value must be a hex string
    * HexUtils can parse, and the public exponent stays fixed at F4.
    */
   public static void setTransportModulus(String modulus) {
      transportModulus = modulus;
   }

   /**
    * Encrypts with the server's transport RSA public key rather than a keystore entry. Only
    * IFAA_TRANSPORT_ENCRYPT_KEY is accepted as alias, and only algorithm names containing "RSA".
    */
   public static byte[] encrypt(String alias, String algorithm, byte[] data) throws AuthenticatorException, InvalidKeySpecException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, IOException {

      synchronized(sKeystoreLock) {
         
         if (!(StringUtils.equals(alias, EtasKeystore.RegisterKeyAlias.IFAA_TRANSPORT_ENCRYPT_KEY))) {
            throw new AuthenticatorException("The key "+ alias +" does not exist.");
         }

         //modulus of the transport encryption RSA public key
         String modulus = transportModulus;
         // Both parts are given as big-endian bytes. The leading "00" keeps the default modulus
         // positive if its bytes are read as a signed BigInteger, and F4, 65537, becomes the three
         // bytes 01 00 01.
         byte[] modulusBytes = HexUtils.hexStringToByteArray(modulus);
         byte[] expByte = RSAKeyGenParameterSpec.F4.toByteArray();

         PublicKey pubkey = RSAUtils.getPublicKey(modulusBytes, expByte);

         // algorithm is a full Cipher transformation such as RSA/ECB/PKCS1Padding, passed on to
         // RSAUtils. Only the substring test is made here, after the key has already been built.
         if(algorithm.contains("RSA")) {
            return RSAUtils.encrypt(pubkey, data, algorithm);
         } else {
            throw new AuthenticatorException("Key algorithm is not supported.");
         }
      }
   }

   //Cipher.getInstance(transformation);transformation - 指定 cipher，例如：AES/CBC/NoPadding。
   private static byte[] crypto(String alias, byte[] iv, byte[] data, String algorithm, int opmode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, CertificateException, UnrecoverableEntryException, KeyStoreException, AuthenticatorException, IOException {
      // Loading the key by alias takes and releases the lock; the cipher work below runs outside
      // it. algorithm is a full transformation, e.g. AES/CBC/PKCS7Padding, to match keys from
      // genAESKey.
      SecretKey key = getSecretKey(alias);
      Cipher cipher = Cipher.getInstance(algorithm);
      // A null or empty iv leaves the choice of IV to the cipher. A given iv must be one AES
      // block, 16 bytes, or init throws InvalidAlgorithmParameterException.
      if(iv != null && iv.length > 0) {
         IvParameterSpec paramSpec = new IvParameterSpec(iv);
         cipher.init(opmode, key, paramSpec);
      } else {
         cipher.init(opmode, key);
      }

      // All of data is processed in one call. With PKCS7 padding the ciphertext is the input
      // rounded up to the next multiple of 16, always adding at least one byte: 20 bytes give 32,
      // and 16 bytes also give 32.
      return cipher.doFinal(data);
   }

   public static byte[] encrypt(String alias, byte[] iv, byte[] data, String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, CertificateException, UnrecoverableEntryException, KeyStoreException, AuthenticatorException, IOException {
      return crypto(alias, iv, data, algorithm, Cipher.ENCRYPT_MODE);
   }

   public static byte[] decrypt(String alias, byte[] iv, byte[] data, String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, CertificateException, UnrecoverableEntryException, KeyStoreException, AuthenticatorException, IOException {
      // Only the same alias, iv and transformation used for encryption restore the plaintext; a
      // wrong key or iv usually shows up as BadPaddingException from the padding check.
      return crypto(alias, iv, data, algorithm, Cipher.DECRYPT_MODE);
   }


   /**
    * Alias names shared with callers of this class. Only the transport name is checked here, by
    * the RSA encrypt overload, which needs no keystore entry for it.
    */
   public class RegisterKeyAlias {

      public static final String IFAA_DEVICE_SIGNATURE_KEY = "ifaa.device.signature.key";
      public static final String IFAA_DEVICE_HW_KEY = "ifaa.device.hw.key";
      public static final String IFAA_TRANSPORT_ENCRYPT_KEY = "ifaa.transport.encrypt.key";
      public static final String IFAA_DEVICE_STORE_KEY = "ifaa.device.store.key";
   }
}
