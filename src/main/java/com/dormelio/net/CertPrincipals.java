/*
 * Pairs the subject and issuer of one certificate of a chain into a value that is compared field
 * by field, so equal pairs also hash alike.
 */
package com.dormelio.net;

import java.security.Principal;

/**
 * The subject and the issuer of one certificate of a chain.
 */
public class CertPrincipals
{
    public final Principal subject;

    public final Principal issuer;

    public CertPrincipals(Principal subject, Principal issuer)
    {
        this.subject = subject;
        this.issuer = issuer;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof CertPrincipals))
            return false;

        CertPrincipals other = (CertPrincipals) o;

        return subject.equals(other.subject) && issuer.equals(other.issuer);
    }

    public int hashCode()
    {
        // XOR gives a pair with subject and issuer swapped the same hash, though equals still
        // tells the two apart.
        return subject.hashCode() ^ issuer.hashCode();
    }
}
