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
    /**
     * One provider instance is handed to every builder and factory, so it need not be registered
     * with Security.
     */
    static final Provider BC = new BouncyCastleProvider();
    static final long DAY = 86_400_000L;
    /**
     * Static and shared by all instances, so serials stay unique across test CAs in one run. The
     * first one issued is 1001.
     */
    private static final java.util.concurrent.atomic.AtomicLong SERIALS = new java.util.concurrent.atomic.AtomicLong(1000);

    final KeyPair key;
    final X500Name name;
    final X509Certificate cert;
    /** The OCSP responder, once started. */
    com.sun.net.httpserver.HttpServer server;

    TestCerts(String cn) throws Exception {
        key = sm2();
        name = new X500Name("C=CN,O=Test CA,CN=" + cn);
        // Self-signed: issuer and subject are both name, and key signs it. It is backdated one
        // day, has ten days left and is marked CA.
        cert = issue(name, key.getPublic(), 1, 10, true, null, null);
    }

    static KeyPair sm2() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec("sm2p256v1"));
        return g.generateKeyPair();
    }

    /** A certificate for the key a P10 holds, under the P10's subject. */
    X509Certificate issue(PKCS10CertificationRequest p10) throws Exception {
        // Backdated two days with five days left. Every certificate issued for a P10 is an end
        // entity.
        return issue(p10.getSubject(), BC_KEYS.getPublicKey(p10.getSubjectPublicKeyInfo()), 2, 5, false, null, null);
    }

    /** A certificate valid from daysAgo before now to daysLeft after, optionally with one more extension. */
    X509Certificate issue(X500Name subject, PublicKey pub, long daysAgo, long daysLeft, boolean ca,
                          String extOid, org.bouncycastle.asn1.ASN1Encodable extValue) throws Exception {
        return issue(subject, pub, daysAgo, daysLeft, ca, extOid, extValue, SERIALS.incrementAndGet());
    }

    X509Certificate issue(X500Name subject, PublicKey pub, long daysAgo, long daysLeft, boolean ca,
                          String extOid, org.bouncycastle.asn1.ASN1Encodable extValue, long serial) throws Exception {
        long now = System.currentTimeMillis();
        // The issuer is always this CA. Example: daysAgo 1 puts notBefore at now minus 86,400,000
        // ms.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial), new Date(now - daysAgo * DAY),
                new Date(now + daysLeft * DAY), subject, pub);
        // Always present and critical. false marks an end-entity certificate.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (extOid != null) {
            // Added as non-critical, so a verifier that does not know the OID can still accept the
            // certificate.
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
        // Issued by this CA's certificate, current from now and due again one day later.
        org.bouncycastle.cert.X509v2CRLBuilder crl = new org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder(cert, now);
        crl.setNextUpdate(new Date(now.getTime() + DAY));
        // The entry holds only the serial, with reason keyCompromise, so it matches by serial
        // under this issuer.
        crl.addCRLEntry(gone.getSerialNumber(), now, org.bouncycastle.asn1.x509.CRLReason.keyCompromise);
        org.bouncycastle.cms.CMSSignedDataGenerator g = new org.bouncycastle.cms.CMSSignedDataGenerator();
        g.addCertificate(new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(cert));
        g.addCRL(crl.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(key.getPrivate())));
        // Absent content yields signed data with no signers that only carries the certificate and
        // the CRL.
        return g.generate(new org.bouncycastle.cms.CMSAbsentContent()).getEncoded();
    }

    /**
     * Starts this CA's OCSP responder on the loopback address, answering revoked for the given serial and good
     * for any other; returns its URL as a certificate's Authority Information Access names it.
     */
    org.bouncycastle.asn1.x509.AuthorityInformationAccess startOcsp(BigInteger revokedSerial) throws Exception {
        // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
        server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ocsp", exchange -> {
            try {
                org.bouncycastle.cert.ocsp.OCSPReq req = new org.bouncycastle.cert.ocsp.OCSPReq(exchange.getRequestBody().readAllBytes());
                org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder b = new org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder(
                        new org.bouncycastle.cert.ocsp.RespID(name));
                Date now = new Date();
                for (org.bouncycastle.cert.ocsp.Req r : req.getRequestList()) {
                    // Revoked with reason 1 (keyCompromise) only on an exact serial match. Any
                    // other serial is good for one day.
                    b.addResponse(r.getCertID(), r.getCertID().getSerialNumber().equals(revokedSerial)
                            ? new org.bouncycastle.cert.ocsp.RevokedStatus(now, 1) : org.bouncycastle.cert.ocsp.CertificateStatus.GOOD,
                            now, new Date(now.getTime() + DAY));
                }
                // Status 0 is successful. The null certificates mean the response carries no
                // chain, only this CA's signature.
                byte[] body = new org.bouncycastle.cert.ocsp.OCSPRespBuilder().build(0, b.build(
                        new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(key.getPrivate()), null, now)).getEncoded();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // A request that fails to parse or sign gets 500 with no body.
                exchange.sendResponseHeaders(500, -1);
            }
            // Closed on both paths, so the client never waits on an open exchange.
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
        return new org.bouncycastle.asn1.x509.AuthorityInformationAccess(org.bouncycastle.asn1.x509.AccessDescription.id_ad_ocsp,
                new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier, url));
    }

    private static final org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter BC_KEYS =
            new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().setProvider(BC);
}
