/*
 * Binds up to three features to a combo box and an optional label: a list of screens, a goto
 * action and a value holding the selected screen. Each init method stores its part and calls
 * wireFeaturesUp. That method does nothing until a widget and either the list or the value feature
 * are present; it then fills the combo, sets its enabled state and attaches the cached listeners.
 * Listener callbacks go through the injected runner. A combo selection fires the goto action with
 * the chosen screen, then resets the selection to the value feature's value, so the value feature
 * decides what stays selected.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ListElementChangeEvent;
import com.dormelio.framework.feature.ListElementChangeListener;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.ValueFeature;
import com.dormelio.framework.feature.whiteboard.ScreenInfo;
import com.dormelio.framework.location.FeatureAdapter;
import com.dormelio.util.SwingRunner;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class ScreenListFeatureAdapter extends FeatureAdapter
{
	private JComboBox combo;

	private JLabel alternateLabel;

	private ListFeature<ScreenInfo> listFeature;

	private ActionFeature gotoAction;

	private ValueFeature<ScreenInfo> selectedScreenFeature;

	private ListElementChangeListener listListener;

	private MetaDataListener listEnabledListener;

	private MetaDataListener valueChangeListener;

	private ActionListener comboActionListener;

	private SwingRunner swinger;

	@Inject
	public void initSwingRunner(SwingRunner swinger)
	{
		this.swinger = swinger;
	}

	@SuppressWarnings("unchecked")
	public void init(JComboBox combo, ListFeature<ScreenInfo> lf)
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

	@SuppressWarnings("unchecked")
	public void initSelectedFeature(JLabel label, ValueFeature<ScreenInfo> feature)
	{
		this.alternateLabel = label;
		this.selectedScreenFeature = feature;
		wireFeaturesUp();
	}

	public void removeListFeature()
	{
		if (listFeature != null)
		{
			listFeature.removeListElementListener(listListener);
			listFeature.removeMetaDataListener("Feature.enabled", listEnabledListener);
			combo.setEnabled(false);
			listFeature = null;
			// With listFeature cleared, the combo is rebuilt with an empty model.
			updateScreenList();
		}
	}

	public void removeGotoAction()
	{
		// No listener is attached to the goto action; clearing the field stops the combo listener
		// from firing it.
		gotoAction = null;
	}

	public void removeSelectedScreenFeature()
	{
		if (selectedScreenFeature != null)
		{
			selectedScreenFeature.removeValueChangeListener(valueChangeListener);
			selectedScreenFeature = null;
		}
	}

	boolean isEmpty()
	{
		return listFeature == null && gotoAction == null && selectedScreenFeature == null;
	}

	ListFeature<ScreenInfo> getListFeature()
	{
		return listFeature;
	}

	ActionFeature getGotoAction()
	{
		return gotoAction;
	}

	ValueFeature<ScreenInfo> getSelectedScreenFeature()
	{
		return selectedScreenFeature;
	}

	boolean isComboActive()
	{
		// True only while a list feature is bound.
		return listFeature != null;
	}

	JComboBox getCombo()
	{
		return combo;
	}

	JLabel getAlternateLabel()
	{
		return alternateLabel;
	}

	private void wireFeaturesUp()
	{
		// Returns early until there is a widget and at least one of the list or value features;
		// for example, after initGotoAction alone nothing is wired.
		if (combo == null && alternateLabel == null || listFeature == null && selectedScreenFeature == null)
			return;
		if (combo != null)
		{
			updateScreenList();
			combo.setEnabled(listFeature.isEnabled());
			// The cached listener is removed first so that repeated wiring leaves the combo with
			// one registration.
			combo.removeActionListener(createComboActionListener());
			combo.addActionListener(createComboActionListener());
		}
		if (alternateLabel != null)
		{
			alternateLabel.setText("" + selectedScreenFeature.getValue());
			alternateLabel.revalidate();
		}
		if (listFeature != null)
		{
			listFeature.removeListElementListener(createListListener());
			listFeature.removeMetaDataListener("Feature.enabled", createListEnabledListener());
			listFeature.addListElementListener(createListListener());
			listFeature.addMetaDataListener("Feature.enabled", createListEnabledListener());
		}
		if (selectedScreenFeature != null)
		{
			selectedScreenFeature.removeValueChangeListener(createValueChangeListener());
			selectedScreenFeature.addValueChangeListener(createValueChangeListener());
		}
	}

	/**
	 * Created once and kept, so removeListFeature can detach the same instance that was added.
	 */
	private MetaDataListener createListEnabledListener()
	{
		if (listEnabledListener == null)
		{
			listEnabledListener = new MetaDataListener()
			{
				@SuppressWarnings("ConstantConditions")
				@Override
				public void metaDataChanged(MetaDataEvent event)
				{
					// The "Feature.enabled" value is cast to Boolean and unboxed when passed to
					// setEnabled.
					final Boolean enabled = (Boolean) event.getNewValue();
					Runnable runnable = new Runnable()
					{
						@Override
						public void run()
						{
							combo.setEnabled(enabled);
						}
					};
					swinger.invokeOnEventThread(runnable);
				}
			};
		}
		return listEnabledListener;
	}

	private ActionListener createComboActionListener()
	{
		if (comboActionListener == null)
		{
			comboActionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					// Casts the combo's selected item to ScreenInfo, so the list is expected to
					// hold ScreenInfo elements.
					if (gotoAction != null)
					{
						ScreenInfo screenInfo = (ScreenInfo) combo.getSelectedItem();
						gotoAction.fireActionFeatureListeners(screenInfo);
					}
					if (selectedScreenFeature != null)
					{
						combo.getModel().setSelectedItem(selectedScreenFeature.getValue());
					}
				}
			};
		}
		return comboActionListener;
	}

	private ListElementChangeListener createListListener()
	{
		if (listListener == null)
		{
			listListener = new ListElementChangeListener()
			{
				// One Runnable serves every list event; each event rebuilds the whole combo model.
				private Runnable runner = new Runnable()
				{
					@Override
					public void run()
					{
						updateScreenList();
					}
				};

				@Override
				public void allElementsCleared(ListElementChangeEvent event)
				{
					swinger.invokeLater(runner);
				}

				@Override
				public void elementAdded(ListElementChangeEvent event)
				{
					swinger.invokeLater(runner);
				}

				@Override
				public void elementRemoved(ListElementChangeEvent event)
				{
					swinger.invokeLater(runner);
				}

				@Override
				public void elementsBatchUpdated(ListElementChangeEvent event)
				{
					swinger.invokeLater(runner);
				}
			};
		}
		return listListener;
	}

	/**
	 * Rebuilds the combo model from the list, keeping the value feature's value as the selection,
	 * or else the combo's current item. For example, list [s1, s2, s3] with value s2 gives three
	 * items with s2 selected. With no list feature the combo gets an empty model.
	 */
	private void updateScreenList()
	{
		if (combo == null)
			return;
		Object oldSelect;
		if (selectedScreenFeature != null)
			oldSelect = selectedScreenFeature.getValue();
		else
			oldSelect = combo.getModel().getSelectedItem();
		DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
		if (listFeature != null)
		{
			for (int i = 0; i < listFeature.size(); i++)
			{
				Object val = listFeature.get(i);
				comboModel.addElement(val);
			}
			comboModel.setSelectedItem(oldSelect);
		}
		combo.setModel(comboModel);
	}

	/**
	 * Clears all three slots, which detaches the list and value listeners and disables the combo,
	 * then detaches the combo listener and drops both widgets.
	 */
	@Override
	public void dispose()
	{
		removeListFeature();
		removeGotoAction();
		removeSelectedScreenFeature();
		if (combo != null)
		{
			combo.removeActionListener(comboActionListener);
		}
		combo = null;
		alternateLabel = null;
	}

	private MetaDataListener createValueChangeListener()
	{
		if (valueChangeListener == null)
		{
			valueChangeListener = new MetaDataListener()
			{
				public void metaDataChanged(MetaDataEvent event)
				{
					final Object val = event.getNewValue();
					Runnable runnable = new Runnable()
					{
						@Override
						public void run()
						{
							if (combo != null)
							{
								Object oldVal = combo.getModel().getSelectedItem();
								// Changes the selection only when it differs, handling null: old
								// s1 and new s1 does nothing, while old s1 and new null clears it.
								if (val != null && !val.equals(oldVal) || val == null && oldVal != null)
								{
									combo.getModel().setSelectedItem(val);
								}
							}
							if (alternateLabel != null)
							{
								// A null value is shown as the text "null".
								alternateLabel.setText("" + val);
								alternateLabel.revalidate();
							}
						}
					};
					swinger.invokeOnEventThread(runnable);
				}
			};
		}
		return valueChangeListener;
	}

	/**{@inheritDoc}*/
	@Override
	public void setHasText(boolean hasText)
	{
	}

	/**{@inheritDoc}*/
	@Override
	public void setHasToolTip(boolean hasTip)
	{
	}
}
