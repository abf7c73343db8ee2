package com.dormelio.net;

import java.net.InetAddress;

/**
 * Asked whether to allow a TLS connection whose certificate does not name
 * the host that was called.
 *
 * @see EndpointSecurity#verifyDestination(Endpoint, String, SSLTargetQuery)
 */
public interface SSLTargetQuery
{
    /**
     * @param targetName the host name called
     * @param targetAddr the address connected to
     * @param certName   the common name in the certificate
     * @param certChain  the subject and issuer of each certificate of the chain
     * @return true to allow the connection
     */
    public boolean allowConnection(String targetName, InetAddress targetAddr,
        String certName, CertPrincipals[] certChain);
}
