/*
 * No-argument callback added and removed through ImageAcceptAPI's accessible-listener methods.
 */
package com.dormelio.groupware.imps;

public interface ImageAcceptAccessibleListener
{
    void onAccessChange();
}
