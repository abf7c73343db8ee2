/*
 * Chooses the polling type adapter for the model's current mode: letter polling for modes 2 to 4,
 * yes/no for mode 1, and null for any other mode. The letter, yes/no and model objects arrive
 * through injected setter methods, and each adapter is added to allTypes when it is injected.
 */
package com.dormelio.groupware.polling.module;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * PollTypeFactor will determine the current PollType given the current polling mode.
 */
public class PollTypeFactory
{
    private LetterPolling letterPolling    = null;
    private YesNoPolling  yesNoPolling     = null;
    private PollingModel  model            = null;
    /**
     * Its order follows the order in which the injector calls the two init methods.
     */
    private List<PollingTypeAdapter> allTypes = new ArrayList<PollingTypeAdapter>();

    @Inject
    public void initLetterPolling(LetterPolling lp) {
        letterPolling = lp;
        allTypes.add(letterPolling);
    }

    @Inject
    public void initYesNoPolling(YesNoPolling ynp) {
        yesNoPolling = ynp;
        allTypes.add(yesNoPolling);
    }

    @Inject
    public void initPollingModel(PollingModel m) {
        model = m;
    }

    public PollingTypeAdapter getCurrentPollingType() {
        short mode = model.getPollingMode();

        switch (mode) {
            case 2:
            case 3:
            case 4:
                return letterPolling;

            case 1:
                return yesNoPolling;
        }

        // Mode 0 and unknown modes have no adapter, so callers get null.
        return null;
    }

    public List<PollingTypeAdapter> getAllTypes() {
        return allTypes;
    }
}
