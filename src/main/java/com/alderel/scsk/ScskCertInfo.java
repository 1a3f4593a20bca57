package com.alderel.scsk;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Certificate reading and checking for the engine; certificates are parsed by BouncyCastle (SM2 ones too). */
final class ScskCertInfo {
    /** Item numbers 4..10 (issuer) and 13..19 (subject) of {@link EnumCertDetailNo}, in that order. */
    private static final ASN1ObjectIdentifier[] NAME_ITEMS = {
            BCStyle.C, BCStyle.O, BCStyle.OU, BCStyle.ST, BCStyle.CN, BCStyle.L, BCStyle.E};

    private ScskCertInfo() {
    }

    /**
     * Any failure, such as bad DER or a non-X.509 type, becomes ERR_INVALID_CERT with the cause
     * kept.
     */
    static X509Certificate parse(byte[] der) throws ScskSoftEngine.Failure {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509", ScskSoftEngine.BC)
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new ScskSoftEngine.Failure(ScskSoftEngine.ERR_INVALID_CERT, e);
        }
    }

    /**
     * One detail item as text: 1 the 0-based version digit, 2 serial (hex), 3 signature algorithm OID,
     * 4..10 issuer and 13..19 subject C/O/OU/ST/CN/L/E ("" when absent), 11/12 validity (yyyyMMddHHmmss,
     * UTC), 20 the public key (Base64 SubjectPublicKeyInfo).
     */
    static String item(byte[] der, int item) {
        X509Certificate cert;
        try {
            cert = parse(der);
        } catch (ScskSoftEngine.Failure f) {
            return ScskSoftEngine.reply(ScskSoftEngine.ERR_GET_CERT_INFO, "");
        }
        String data;
        if (item == 1) {
            // getVersion is 1-based, so a v3 certificate gives "2".
            data = Integer.toString(cert.getVersion() - 1);
        } else if (item == 2) {
            // Upper-case hex with no leading zeros: serial 255 gives "FF". Locale.ROOT keeps case
            // mapping independent of the device locale.
            data = cert.getSerialNumber().toString(16).toUpperCase(Locale.ROOT);
        } else if (item == 3) {
            data = cert.getSigAlgOID();
        } else if (item >= 4 && item <= 10) {
            // The principal is re-read as a BouncyCastle X500Name to look up attributes by OID.
            data = rdn(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), NAME_ITEMS[item - 4]);
        } else if (item == 11 || item == 12) {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe. The zone
            // is fixed to UTC, so the text does not depend on the device zone.
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            data = f.format(item == 11 ? cert.getNotBefore() : cert.getNotAfter());
        } else if (item >= 13 && item <= 19) {
            data = rdn(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), NAME_ITEMS[item - 13]);
        } else if (item == 20) {
            data = ScskSoftEngine.hex2b64(cert.getPublicKey().getEncoded());
        } else {
            // Item numbers outside 1..20 answer ERR_GET_CERT_INFO.
            return ScskSoftEngine.reply(ScskSoftEngine.ERR_GET_CERT_INFO, "");
        }
        return ScskSoftEngine.reply(0, data);
    }

    /**
     * Only the first RDN of the type counts, and only its first attribute. A non-string value
     * falls back to toString.
     */
    private static String rdn(X500Name name, ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        if (rdns.length == 0) {
            return "";
        }
        ASN1Encodable v = rdns[0].getFirst().getValue();
        return v instanceof ASN1String ? ((ASN1String) v).getString() : v.toString();
    }

    /** An extension's value: the text of a string value, else Base64 of its DER. */
    static String extension(byte[] der, String oid) {
        try {
            // A Failure from oidOrFail keeps its own code. A certificate parse failure is reported
            // as ERR_GET_CERT_INFO.
            String id = ScskSoftEngine.oidOrFail(oid);
            byte[] ext = parse(der).getExtensionValue(id);
            if (ext == null) {
                return ScskSoftEngine.reply(ScskSoftEngine.ERR_OID_NOT_FOUND, "");
            }
            // getExtensionValue returns extnValue wrapped in a further OCTET STRING, which is
            // unwrapped here. The critical flag only serves parsing.
            Extension e = new Extension(new ASN1ObjectIdentifier(id), false,
                    org.bouncycastle.asn1.ASN1OctetString.getInstance(ext));
            ASN1Encodable v = e.getParsedValue();
            // BIT STRING also implements ASN1String, so it is excluded and goes out as Base64 like
            // other non-string values.
            return ScskSoftEngine.reply(0, v instanceof ASN1String && !(v instanceof ASN1BitString)
                    ? ((ASN1String) v).getString() : ScskSoftEngine.hex2b64(e.getExtnValue().getOctets()));
        } catch (ScskSoftEngine.Failure f) {
            return ScskSoftEngine.reply(f.code == ScskSoftEngine.ERR_INVALID_CERT
                    ? ScskSoftEngine.ERR_GET_CERT_INFO : f.code, "");
        } catch (RuntimeException e) {
            return ScskSoftEngine.reply(ScskSoftEngine.ERR_GET_CERT_INFO, "");
        }
    }

    /**
     * Checks a certificate against a trust store (DER/PEM certificates or PKCS#7, every certificate in it
     * trusted) by PKIX. cfg 1 also checks the CRLs the store carries, cfg 8 asks the OCSP responder
     * that the certificate names.
     */
    static int verifyWithChain(byte[] trustStore, byte[] der, int cfg) {
        X509Certificate cert;
        List<X509Certificate> trusted = new ArrayList<>();
        try {
            cert = parse(der);
            CertificateFactory cf = CertificateFactory.getInstance("X.509", ScskSoftEngine.BC);
            // The trust store may hold several certificates, or a PKCS#7 bundle. Every one of them
            // becomes a trust anchor, not only self-signed roots.
            for (Certificate c : cf.generateCertificates(new ByteArrayInputStream(trustStore))) {
                trusted.add((X509Certificate) c);
            }
        } catch (Exception e) {
            return ScskSoftEngine.ERR_INVALID_CERT;
        }
        if (trusted.isEmpty()) {
            return ScskSoftEngine.ERR_VERIFY_CERT_CHAIN;
        }
        try {
            // Validity is checked against the current time. Expired has its own code; not yet
            // valid counts as a chain failure.
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            return ScskSoftEngine.ERR_CERT_EXPIRED;
        } catch (Exception e) {
            return ScskSoftEngine.ERR_VERIFY_CERT_CHAIN;
        }
        List<X509Certificate> path = new ArrayList<>();
        try {
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate t : trusted) {
                anchors.add(new TrustAnchor(t, null));
            }
            // The target is added to the store so the builder can find it.
            List<Object> all = new ArrayList<>(trusted);
            all.add(cert);
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            PKIXBuilderParameters p = new PKIXBuilderParameters(anchors, target);
            p.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(all),
                    ScskSoftEngine.BC));
            // Revocation is off here. CRL or OCSP checking follows, chosen by cfg.
            p.setRevocationEnabled(false);
            PKIXCertPathBuilderResult r = (PKIXCertPathBuilderResult) CertPathBuilder
                    .getInstance("PKIX", ScskSoftEngine.BC).build(p);
            for (Certificate c : r.getCertPath().getCertificates()) {
                path.add((X509Certificate) c);
            }
            // The built path excludes the anchor and may be empty when the target is itself
            // trusted. Appending the anchor gives at least two entries, e.g. [cert, root], so
            // path.get(1) is the issuer.
            if (path.isEmpty()) {
                path.add(cert);
            }
            path.add(r.getTrustAnchor().getTrustedCert());
        } catch (Exception e) {
            return ScskSoftEngine.ERR_VERIFY_CERT_CHAIN;
        }
        // OCSP takes precedence when both mode bits are set. Neither bit means a chain-only check,
        // returning 0.
        if ((cfg & EnumCertVerifyMode.WithOcsp.getValue()) != 0) {
            return ScskOcsp.check(cert, path.get(1));
        }
        return (cfg & EnumCertVerifyMode.WithCrl.getValue()) != 0 ? checkCrls(trustStore, trusted, path) : 0;
    }

    /** Whether a certificate holder, a CRL or an OCSP response is signed by the key. */
    static boolean signedBy(Object holder, java.security.PublicKey key) {
        try {
            // Any other holder type fails the cast and gives false, like any signature error.
            ContentVerifierProvider v = new JcaContentVerifierProviderBuilder().setProvider(ScskSoftEngine.BC).build(key);
            if (holder instanceof X509CertificateHolder) {
                return ((X509CertificateHolder) holder).isSignatureValid(v);
            }
            if (holder instanceof X509CRL) {
                return new X509CRLHolder(((X509CRL) holder).getEncoded()).isSignatureValid(v);
            }
            return ((BasicOCSPResp) holder).isSignatureValid(v);
        } catch (Exception e) {
            return false;
        }
    }

    /** Each certificate of the path against the store's CRLs, whose signatures are checked first. */
    private static int checkCrls(byte[] trustStore, List<X509Certificate> trusted, List<X509Certificate> path) {
        Collection<? extends CRL> crls;
        try {
            // CRLs are read from the same trust store bytes. With CRL checking asked for, a store
            // without CRLs fails.
            crls = CertificateFactory.getInstance("X.509", ScskSoftEngine.BC)
                    .generateCRLs(new ByteArrayInputStream(trustStore));
        } catch (Exception e) {
            return ScskSoftEngine.ERR_INVALID_CRL;
        }
        if (crls.isEmpty()) {
            return ScskSoftEngine.ERR_INVALID_CRL;
        }
        List<X509Certificate> issuers = new ArrayList<>(trusted);
        issuers.addAll(path);
        for (CRL c : crls) {
            X509CRL crl = (X509CRL) c;
            boolean signed = false;
            for (X509Certificate i : issuers) {
                // A CRL counts as signed only when its issuer name matches a known certificate's
                // subject and that key verifies it.
                if (i.getSubjectX500Principal().equals(crl.getIssuerX500Principal()) && signedBy(crl, i.getPublicKey())) {
                    signed = true;
                    break;
                }
            }
            // Every CRL in the store must verify, even one about an unrelated issuer.
            if (!signed) {
                return ScskSoftEngine.ERR_INVALID_CRL;
            }
            for (X509Certificate x : path) {
                // Each certificate in the path, the anchor included, is looked up only in CRLs
                // from its own issuer.
                if (x.getIssuerX500Principal().equals(crl.getIssuerX500Principal()) && crl.isRevoked(x)) {
                    return ScskSoftEngine.ERR_CERT_REVOKED;
                }
            }
        }
        return 0;
    }

}
