package com.alderel.scsk;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

/** A small test CA: SM2 keys and certificates made with BouncyCastle, as a CA would answer a P10. */
final class TestCerts {
    static final Provider BC = new BouncyCastleProvider();
    static final long DAY = 86_400_000L;

    final KeyPair key;
    final X500Name name;
    final X509Certificate cert;

    TestCerts(String cn) throws Exception {
        key = sm2();
        name = new X500Name("C=CN,O=Test CA,CN=" + cn);
        cert = issue(name, key.getPublic(), 1, 10, true, null, null);
    }

    static KeyPair sm2() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec("sm2p256v1"));
        return g.generateKeyPair();
    }

    /** A certificate for the key a P10 holds, under the P10's subject. */
    X509Certificate issue(PKCS10CertificationRequest p10) throws Exception {
        return issue(p10.getSubject(), BC_KEYS.getPublicKey(p10.getSubjectPublicKeyInfo()), 2, 5, false, null, null);
    }

    /** A certificate valid from daysAgo before now to daysLeft after, optionally with one more extension. */
    X509Certificate issue(X500Name subject, PublicKey pub, long daysAgo, long daysLeft, boolean ca,
                          String extOid, org.bouncycastle.asn1.ASN1Encodable extValue) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - daysAgo * DAY),
                new Date(now + daysLeft * DAY), subject, pub);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (extOid != null) {
            b.addExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier(extOid), false, extValue);
        }
        return new JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(b.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(key.getPrivate())));
    }

    /** A PKCS#7 trust store: this CA's certificate and its CRL listing one certificate as revoked. */
    byte[] storeWithCrlRevoking(byte[] der) throws Exception {
        X509Certificate gone = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new java.io.ByteArrayInputStream(der));
        Date now = new Date();
        org.bouncycastle.cert.X509v2CRLBuilder crl = new org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder(cert, now);
        crl.setNextUpdate(new Date(now.getTime() + DAY));
        crl.addCRLEntry(gone.getSerialNumber(), now, org.bouncycastle.asn1.x509.CRLReason.keyCompromise);
        org.bouncycastle.cms.CMSSignedDataGenerator g = new org.bouncycastle.cms.CMSSignedDataGenerator();
        g.addCertificate(new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(cert));
        g.addCRL(crl.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(key.getPrivate())));
        return g.generate(new org.bouncycastle.cms.CMSAbsentContent()).getEncoded();
    }

    private static final org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter BC_KEYS =
            new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().setProvider(BC);
}
