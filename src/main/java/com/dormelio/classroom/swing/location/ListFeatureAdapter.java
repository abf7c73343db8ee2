/*
 * Binds a combo box to a list feature, so the combo shows the list's elements, follows the list's
 * enabled flag and reflects the value of a separate selected-item feature. Each init method stores
 * one piece and calls wireFeaturesUp, which acts only once the combo, list, goto action and
 * selected feature are all present. Picking an entry fires the goto action with that entry and
 * then restores the combo to the selected feature's value. Changes to the list rebuild the combo,
 * changes to the selected value move its selection, and dispose detaches every listener.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ListElementChangeEvent;
import com.dormelio.framework.feature.ListElementChangeListener;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.ValueFeature;
import com.dormelio.framework.location.FeatureAdapter;
import com.dormelio.gui.I18nUI;
import com.dormelio.jinx.VCRFile;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

public class ListFeatureAdapter
    extends FeatureAdapter
{
    private JComboBox combo;
    private ListFeature<?> listFeature;
    private ActionFeature gotoAction;
    private ValueFeature<?> selectedScreenFeature;
    /**
     * These listener fields keep the single instance each create method builds, so the remove
     * methods and dispose detach exactly the object that was attached.
     */
    private ActionListener comboActionListener;
    private ListElementChangeListener listListener;
    private MetaDataListener listEnabledListener;
    private MetaDataListener valueChangeListener;


    /**
     * Supplies the combo and the list. Since wiring waits for all four pieces, the three init
     * methods can be called in any order.
     */
    public void init(JComboBox combo, ListFeature<?> lf)
    {
        this.combo = combo;
        this.listFeature = lf;

        wireFeaturesUp();
    }


    public void initGotoAction(ActionFeature gotoAction)
    {
        this.gotoAction = gotoAction;

        wireFeaturesUp();
    }


    public void initSelectedFeature(ValueFeature<?> feature)
    {
        this.selectedScreenFeature = feature;

        wireFeaturesUp();
    }


    public void setHasText(boolean hasText)
    {
        // Not used by this adapter
    }


    public void setHasToolTip(boolean hasTip)
    {
        // Not used by this adapter
    }


    private void wireFeaturesUp()
    {
        // If any piece is still missing nothing is wired, and the init call that supplies the last
        // piece does the wiring.
        if ((this.combo == null) || (this.listFeature == null) || (this.gotoAction == null)
                || (this.selectedScreenFeature == null))
        {
            return;
        }

        updateScreenList();

        // The enabled state is copied once here, and from then on the "Feature.enabled" listener
        // keeps it in step.
        this.combo.setEnabled(this.listFeature.isEnabled());
        this.listFeature.addListElementListener(createListListener());
        this.listFeature.addMetaDataListener("Feature.enabled", createListEnabledListener());
        this.combo.addActionListener(createComboActionListener());
        this.selectedScreenFeature.addValueChangeListener(createValueChangeListener());
    }


    private MetaDataListener createListEnabledListener()
    {
        if (this.listEnabledListener == null)
        {
            this.listEnabledListener = new MetaDataListener()
                    {
                        @Override
                        public void metaDataChanged(MetaDataEvent ev)
                        {
                            ListFeatureAdapter.this.combo.setEnabled(((Boolean)ev.getNewValue()).booleanValue());
                        }
                    };
        }

        return this.listEnabledListener;
    }


    private ActionListener createComboActionListener()
    {
        if (this.comboActionListener == null)
        {
            this.comboActionListener = new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent event)
                        {
                            Object si = ListFeatureAdapter.this.combo.getSelectedItem();

                            // The null checks matter because removeGotoAction and
                            // removeSelectedScreenFeature clear these fields while this listener
                            // stays on the combo until dispose.
                            if (ListFeatureAdapter.this.gotoAction != null)
                                ListFeatureAdapter.this.gotoAction.fireActionFeatureListeners(si);

                            if (ListFeatureAdapter.this.selectedScreenFeature != null)
                            {
                                // The combo is set back to the feature's current value, so it
                                // shows the selection held by the feature rather than the user's
                                // pick. It moves to a new item when the feature reports a change
                                // through the value listener.
                                ListFeatureAdapter.this.combo.getModel().setSelectedItem(ListFeatureAdapter.this.selectedScreenFeature.getValue());
                            }
                        }
                    };
        }

        return this.comboActionListener;
    }


    private ListElementChangeListener createListListener()
    {
        if (this.listListener == null)
        {
            // Every kind of list change, including single adds and removes, rebuilds the whole
            // combo model rather than patching one entry.
            this.listListener = new ListElementChangeListener()
                    {
                        @Override
                        public void elementAdded(ListElementChangeEvent event)
                        {
                            updateScreenList();
                        }


                        @Override
                        public void elementRemoved(ListElementChangeEvent event)
                        {
                            updateScreenList();
                        }


                        @Override
                        public void allElementsCleared(ListElementChangeEvent event)
                        {
                            updateScreenList();
                        }


                        @Override
                        public void elementsBatchUpdated(ListElementChangeEvent event)
                        {
                            updateScreenList();
                        }
                    };
        }

        return this.listListener;
    }


    private void updateScreenList()
    {
        // A new model is built on each call, so the old selection is not kept. For example,
        // removing one entry from a five-element list installs a fresh four-element model.
        DefaultComboBoxModel comboModel = new DefaultComboBoxModel();

        // Without a list feature the combo is left with an empty model
        if (this.listFeature != null)
        {
            this.listFeature.size();

            for (int i = 0; i < this.listFeature.size(); i++)
                comboModel.addElement(this.listFeature.get(i));
        }

        this.combo.setModel(comboModel);
        this.combo.setRenderer(new IconListRenderer());
    }


    @Override
    public void dispose()
    {
        // The remove methods run before combo is cleared, because removeListFeature disables the
        // combo and rebuilds its model, and both steps need a non-null combo.
        removeListFeature();
        removeGotoAction();
        removeSelectedScreenFeature();

        // No remove method detaches the combo's action listener, so it is removed here. The combo
        // can still be null if init was never called.
        if (this.combo != null)
            this.combo.removeActionListener(this.comboActionListener);

        this.combo = null;
    }


    public ActionFeature getGotoAction()
    {
        return this.gotoAction;
    }


    public ValueFeature<?> getSelectedScreenFeature()
    {
        return this.selectedScreenFeature;
    }


    /**
     * Kept in a field so removeSelectedScreenFeature can detach the same instance.
     */
    private MetaDataListener createValueChangeListener()
    {
        if (this.valueChangeListener == null)
        {
            this.valueChangeListener = new MetaDataListener()
                    {
                        @Override
                        public void metaDataChanged(MetaDataEvent ev)
                        {
                            ListFeatureAdapter.this.combo.getModel().setSelectedItem(ev.getNewValue());
                        }
                    };
        }

        return this.valueChangeListener;
    }


    public ListFeature<?> getListFeature()
    {
        return this.listFeature;
    }


    public JComboBox getCombo()
    {
        return this.combo;
    }


    public void removeListFeature()
    {
        if (this.listFeature != null)
        {
            this.listFeature.removeListElementListener(this.listListener);
            this.listFeature.removeMetaDataListener("Feature.enabled", this.listEnabledListener);
            // The combo is disabled, and once listFeature is null, updateScreenList gives it an
            // empty model.
            this.combo.setEnabled(false);
            this.listFeature = null;
            updateScreenList();
        }
    }


    public void removeGotoAction()
    {
        // Only the reference is dropped, because this adapter attaches no listener to the goto
        // action.
        if (this.gotoAction != null)
            this.gotoAction = null;
    }


    public void removeSelectedScreenFeature()
    {
        if (this.selectedScreenFeature != null)
        {
            this.selectedScreenFeature.removeValueChangeListener(this.valueChangeListener);
            this.selectedScreenFeature = null;
        }
    }


    public boolean isEmpty()
    {
        // The combo is not checked, so an adapter whose three features were all removed counts as
        // empty even while it still holds a combo.
        if ((this.listFeature == null) && (this.gotoAction == null) && (this.selectedScreenFeature == null))
        {
            return true;
        }

        return false;
    }


    /**
     * Draws each entry with the default text and adds an icon for VCRFile.IndexEntry values,
     * looked up through I18nUI from the entry's getModuleIntl value. DefaultListCellRenderer
     * clears the icon for non-icon values on each call, so other entries carry no icon left over
     * from an earlier row.
     */
    public class IconListRenderer
        extends DefaultListCellRenderer
    {
        public IconListRenderer()
        {
        }


        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus)
        {
            JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if ((value instanceof VCRFile.IndexEntry))
                label.setIcon(I18nUI.getIcon(((VCRFile.IndexEntry)value).getModuleIntl()));

            return label;
        }
    }
}
