package com.dormelio.groupware;

import java.awt.Component;

/**
 * Holds one interface item that a {@link ModuleAdapter} adds to its application at install.
 */
class ModuleInterfaceItemInfo
{
    public int       loc;
    public int       type;
    public Component item;

    public ModuleInterfaceItemInfo(int loc, int type, Component item)
    {
        this.loc = loc;
        this.type = type;
        this.item = item;
    }
}
