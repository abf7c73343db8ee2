package com.dormelio.groupware.whiteboard.module;

/**
 * The protected whiteboard policy of this program: it is active, so a whiteboard that the chair
 * protects cannot be saved, printed or left for one's own screens.
 */
public class ActiveProtectedPolicyImps implements ProtectedPolicyAPI
{
    private String provider;

    /**
     * @param provider the name of the module that provides the policy
     */
    public ActiveProtectedPolicyImps(String provider)
    {
        this.provider = provider;
    }

    public boolean isActive()
    {
        return true;
    }

    public String getProvider()
    {
        return provider;
    }

    public byte getTier()
    {
        return IMPS_TIER_BASIC;
    }
}
