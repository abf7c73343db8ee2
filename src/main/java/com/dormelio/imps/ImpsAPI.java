package com.dormelio.imps;

/** The base interface for classes that want to provide an IMPS API. */
public interface ImpsAPI
{
    /** the fallback tier level */
    public byte IMPS_TIER_FALLBACK = (byte)0x00;

    /** the basic tier level */
    public byte IMPS_TIER_BASIC = (byte)0x10;

    /** the full tier level */
    public byte IMPS_TIER_FULL = (byte)0x20;

    /** the platform-specific tier level */
    public byte IMPS_TIER_PLATFORM = (byte)0x30;

    /**
     * Returns the relative capabilities of the provider, which determines the
     * provider's order of preference DURING registration.
     *
     * @return the provider's relative capabilities
     */
    public byte getTier();

    /**
     * Returns the name of the provider.
     *
     * @return the provider's name
     */
    public String getProvider();
}
