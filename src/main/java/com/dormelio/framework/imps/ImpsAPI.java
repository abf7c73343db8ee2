package com.dormelio.framework.imps;

/**
 * The base interface of the APIs that modules provide to each other through {@link Imps}: a tier
 * that ranks the providers of one API, and the provider's name.
 */
public interface ImpsAPI extends com.dormelio.imps.ImpsAPI
{
}
