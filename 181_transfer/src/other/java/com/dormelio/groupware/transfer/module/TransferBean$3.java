/*
 * Mouse handling for the bean's files component: a press gives it keyboard focus, and a release is
 * passed to the bean's files_mouseClicked handler.
 */
package com.dormelio.groupware.transfer.module;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TransferBean$3 extends MouseAdapter
    {
    private final TransferBean bean;

    TransferBean$3(TransferBean bean)
        {
        this.bean = bean;
        }

    public void mousePressed(MouseEvent e)
        {
            {
            bean.files.requestFocus();
            }
        }
    public void mouseReleased(MouseEvent e)
        {
        bean.files_mouseClicked(e);
        }
    }
