package com.alderel.scsk;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * The OCSP check of the chain call (RFC 6960 over HTTP POST): asks the responder named in the certificate's
 * Authority Information Access and reads its signed answer for that certificate.
 */
final class ScskOcsp {
    static final int ERR_OCSP_RES = -2113404902;
    static final int ERR_OCSP_REQ_ENCODE = -2113404903;
    static final int ERR_INVALID_OCSP_RES = -2113404901;
    static final int ERR_OCSP_RES_EXPIRED = -2113404900;
    static final int ERR_OCSP_RES_VERIFY_SIGN = -2113404899;
    static final int ERR_CERT_STATUS_UNKNOWN = -2113404898;
    /**
     * Applied to connect and to read separately, so one call can wait about 30 seconds in all.
     */
    private static final int TIMEOUT_MS = 15000;

    private ScskOcsp() {
    }

    /** 0 when the responder answers good for cert, else an engine code. */
    static int check(X509Certificate cert, X509Certificate issuer) {
        // A certificate without an OCSP address in its AIA answers the same code as a network
        // failure.
        String url = responderUrl(cert);
        if (url == null) {
            return ScskSoftEngine.ERR_CONNECT_OCSP;
        }
        CertificateID id;
        byte[] request;
        try {
            // The request uses a SHA-1 CertID. Answers are matched by equals on the id, so a
            // single response hashed another way never matches.
            id = new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(ScskSoftEngine.BC).build()
                    .get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
            request = new OCSPReqBuilder().addRequest(id).build().getEncoded();
        } catch (Exception e) {
            return ERR_OCSP_REQ_ENCODE;
        }
        byte[] answer;
        try {
            answer = post(url, request);
        } catch (Exception e) {
            return ScskSoftEngine.ERR_CONNECT_OCSP;
        }
        BasicOCSPResp basic;
        try {
            OCSPResp resp = new OCSPResp(answer);
            // Every non-successful status, such as tryLater or unauthorized, is treated as an
            // invalid answer.
            if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
                return ERR_INVALID_OCSP_RES;
            }
            // A response that is not a basic response fails the cast, which is caught as an
            // invalid answer.
            basic = (BasicOCSPResp) resp.getResponseObject();
        } catch (Exception e) {
            return ERR_INVALID_OCSP_RES;
        }
        // The signature is checked before any status is read, so an unsigned good answer never
        // returns 0.
        if (!signedByIssuerOrItsResponder(basic, issuer)) {
            return ERR_OCSP_RES_VERIFY_SIGN;
        }
        for (SingleResp single : basic.getResponses()) {
            if (!single.getCertID().equals(id)) {
                continue;
            }
            // Without nextUpdate no expiry is checked.
            if (single.getNextUpdate() != null && single.getNextUpdate().before(new Date())) {
                return ERR_OCSP_RES_EXPIRED;
            }
            CertificateStatus status = single.getCertStatus();
            if (status == CertificateStatus.GOOD) {
                return 0;
            }
            // The first single response with this id decides. A status that is neither good nor
            // revoked counts as unknown.
            return status instanceof RevokedStatus ? ScskSoftEngine.ERR_CERT_REVOKED : ERR_CERT_STATUS_UNKNOWN;
        }
        // The answer held no response for this certificate.
        return ERR_OCSP_RES;
    }

    /** Signed by the issuer itself, or by a responder certificate in the answer that the issuer signed. */
    private static boolean signedByIssuerOrItsResponder(BasicOCSPResp basic, X509Certificate issuer) {
        if (ScskCertInfo.signedBy(basic, issuer.getPublicKey())) {
            return true;
        }
        for (X509CertificateHolder responder : basic.getCerts()) {
            try {
                // A delegated responder counts only if the issuer's key signed it, it is valid
                // now, and its own key signed the answer.
                if (ScskCertInfo.signedBy(responder, issuer.getPublicKey()) && responder.isValidOn(new Date())
                        && ScskCertInfo.signedBy(basic, new JcaX509CertificateConverter()
                        .setProvider(ScskSoftEngine.BC).getCertificate(responder).getPublicKey())) {
                    return true;
                }
            } catch (Exception e) {
                // not a usable responder certificate
            }
        }
        return false;
    }

    private static String responderUrl(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (ext == null) {
            return null;
        }
        try {
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                    ASN1OctetString.getInstance(ext).getOctets());
            for (AccessDescription d : aia.getAccessDescriptions()) {
                GeneralName where = d.getAccessLocation();
                // The first OCSP location given as a URI wins. Other name forms are skipped.
                if (AccessDescription.id_ad_ocsp.equals(d.getAccessMethod())
                        && where.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return ((ASN1String) where.getName()).getString();
                }
            }
        } catch (RuntimeException e) {
            // A malformed extension is treated like an absent one.
            return null;
        }
        return null;
    }

    private static byte[] post(String url, byte[] request) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/ocsp-request");
            c.setRequestProperty("Accept", "application/ocsp-response");
            try (OutputStream out = c.getOutputStream()) {
                out.write(request);
            }
            // A non-200 reply becomes an IOException, which the caller answers as a connect
            // failure.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("OCSP responder answered " + c.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            return body.toByteArray();
        } finally {
            // Runs on every path, including a failed write or a bad status.
            c.disconnect();
        }
    }
}
