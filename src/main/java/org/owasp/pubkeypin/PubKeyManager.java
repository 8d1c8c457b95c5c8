/*
 * Validates TLS server certificates by pinning the leaf certificate's RSA public key.
 * checkServerTrusted first rejects a null or empty chain and any key exchange type that is not RSA
 * based. It then requires every platform default trust manager to accept the chain. Finally it
 * compares the hex form of the leaf key's DER encoding with the string given to the constructor.
 * Client checks and issuer lists are not supported.
 */
package org.owasp.pubkeypin;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PubKeyManager implements X509TrustManager {

    static final Logger logger = LoggerFactory.getLogger(PubKeyManager.class);

    final String expectedPublicKey;

    /**
     * The pin must be non-null, because checkServerTrusted calls equalsIgnoreCase on it; the
     * comparison ignores case.
     */
    public PubKeyManager(String pubKey) {
        this.expectedPublicKey = pubKey;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        if (!(chain.length > 0)) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        if (!(null != authType && (authType.equalsIgnoreCase("RSA") || authType.equalsIgnoreCase("ECDHE_RSA") || authType.equalsIgnoreCase("DH_RSA")))) {
            throw new CertificateException("checkServerTrusted: AuthType is not RSA");
        }

        // Perform customary SSL/TLS checks
        try {
            // Initializing with a null KeyStore loads the system's default trusted roots; any
            // failure from them is rethrown as a CertificateException.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init((KeyStore) null);

            for (TrustManager trustManager : tmf.getTrustManagers()) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        } catch (Exception e) {
            throw new CertificateException(e);
        }

        // Hack ahead: BigInteger and toString(). We know a DER encoded Public Key begins
        // with 0x30 (ASN.1 SEQ and CON). We know there are complexities to the BER encoding.
        // So we don't try to port them Java.

        RSAPublicKey pubkey = (RSAPublicKey) chain[0].getPublicKey();
        // Reads the DER bytes as an unsigned number and prints them in lowercase hex. Because a
        // DER public key starts with 0x30, no leading zero is dropped, so the bytes 30 82 01 22
        // become "30820122". A key that is not RSA fails the cast above with a ClassCastException.
        String encoded = new BigInteger(1 /* positive */, pubkey.getEncoded()).toString(16);

        // Pin it!
        final boolean expected = expectedPublicKey.equalsIgnoreCase(encoded);

        if (!expected) {
            logger.error("PubKeyManager: Expected public key: {}, got public key: {}", expectedPublicKey, encoded);
            throw new CertificateException("checkServerTrusted: Expected public key: " + expectedPublicKey + ", got public key:" + encoded);
        }

    }

    @Override
    public void checkClientTrusted(X509Certificate[] xcs, String string) {
        throw new UnsupportedOperationException("checkClientTrusted: Not supported yet.");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        throw new UnsupportedOperationException("getAcceptedIssuers: Not supported yet.");
    }
}
