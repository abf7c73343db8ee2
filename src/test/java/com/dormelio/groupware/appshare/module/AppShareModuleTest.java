/*
 * Joins alice to a ModuleSession with the AppShare module, and reads feature state from the
 * session's FeatureBroker. published is true only for a feature that exists and is published. The
 * test writes a key set to the preferences and waits for the new key's send item.
 */
package com.dormelio.groupware.appshare.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;

import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.groupware.participant.module.ModuleSession;
import com.dormelio.util.Preferences;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The keys to send to a shared screen, as the program loads the module: a key added to the
 * preferences' set is offered in the stage's send-key items at once.
 */
public class AppShareModuleTest
{
    private final ModuleSession session;
    private FeatureBroker broker;

    public AppShareModuleTest() throws Exception
    {
        session = new ModuleSession("share");
    }

    @Before
    public void join() throws Exception
    {
        session.joinWithModules("alice", "AppShare");
        broker = session.injector.getInstance(FeatureBroker.class);
        // Joining is finished only once the send-key items exist; the "other" item is used as the
        // sign.
        waitFor("the send-key items", () -> published("/appshare/sendKeys/other"));
    }

    @After
    public void leave()
    {
        session.close();
    }

    private boolean published(String path)
    {
        Feature f = broker.getFeature(path);
        return f != null && f.isPublished();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aKeyAddedToThePreferencesIsOfferedToSend() throws Exception
    {
        ArrayList keys = SimulatedKeyStroke.makeDefaultSet();
        keys.add(new SimulatedKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
        // The set is stored under the module's class name plus ".keystrokes", in the form that
        // formatSet gives.
        session.injector.getInstance(Preferences.class)
            .setSetting(AppShareModule.class.getName() + ".keystrokes", SimulatedKeyStroke.formatSet(keys));

        // The path joins the key code (VK_BACK_SPACE is 8) and the 0 the stroke was built with,
        // giving /appshare/sendKeys/80.
        waitFor("Backspace offered", () -> published("/appshare/sendKeys/" + KeyEvent.VK_BACK_SPACE + "0"));
    }
}
