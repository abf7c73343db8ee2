package com.dormelio.groupware.transfer.module;

/**
 * A percentage shown in the transfer table: how much of a file the server
 * holds, negative while the load is incomplete. {@link ServerCellRenderer}
 * draws it.
 */
class Percentage
    {
    final int value;

    Percentage(int value)
        {
        this.value = value;
        }
    }
