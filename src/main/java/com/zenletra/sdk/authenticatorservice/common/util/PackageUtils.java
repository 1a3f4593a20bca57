/*
 * Computes the SHA-1 digest of the DER encoding of a package's signing certificate, a 20-byte
 * fingerprint that TAInterationV1.getHeader puts into every request header. The signature bytes
 * are parsed as an X.509 certificate and re-encoded before hashing. Lookup, parsing and digest
 * failures surface as the declared checked exceptions.
 */
package com.zenletra.sdk.authenticatorservice.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class PackageUtils {
    public static byte[] getApkKeyHashBytes(Context context, String appName) throws PackageManager.NameNotFoundException, CertificateException, NoSuchAlgorithmException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appName, PackageManager.GET_SIGNATURES);
        // Only signatures[0] is hashed; any further signers are ignored.
        byte[] cert = packageInfo.signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        Certificate c = cf.generateCertificate(input);
        byte[] certData = c.getEncoded();
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        messageDigest.update(certData);
        return messageDigest.digest();
    }
}
