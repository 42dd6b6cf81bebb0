/*
 * Supplies an X509TrustManager for TLS setup: both check methods have empty bodies and throw
 * nothing, and the accepted-issuer list is reported as null rather than as an empty array.
 */
package calrobex;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate without checking it.
 */
final class TrustAllCertificates implements X509TrustManager {

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certChain, String authType) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certChain, String authType) {
    }
}
