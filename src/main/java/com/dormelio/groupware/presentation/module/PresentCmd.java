/*
 * Checks and carries out a request to present one module's content to the group or only locally.
 * getAvailableContent wraps each module that the presentation layout reports as presentable in a
 * private PresentableContentImpl. A caller picks one of these, passes it to setContent and may
 * call setPresentLocally. doexecute then runs the inherited online-and-chair validation, checks
 * that the content is such a wrapper whose module is still presentable, and checks that the
 * group's focused-module property decodes to the off state. Only then does it hand the module to
 * the presentation module's present method; each failed check throws an exception carrying a
 * localized message.
 */
package com.dormelio.groupware.presentation.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.PresentCommand;
import com.dormelio.engine.model.PresentableContent;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.imps.PresentationLayoutAPI;
import com.dormelio.groupware.presentation.PresentationProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.util.I18n;

import javax.swing.Icon;

/**
 * Presents a module if the application is not already in presentation mode.
 *
 */
public class PresentCmd extends PresentationCommand implements PresentCommand
{
    /**
     * The content to present or <code>null</code> if not set.
     */
    private PresentableContent contentToPresent = null;

    /**
     * Boolean specifying whether the content should only be presented locally
     * (<code>true</code>) or to everyone (<code>false</code>).
     */
    private boolean presentToSelf = false;

    private I18n i18n = new I18n(this);


    /**
     * Constructor - calls super.
     *
     * @param   m    the module that defines the command.
     */
    public PresentCmd(Module m)
    {
        super(m);
    }


    /**
     * The result has one wrapper per presentable module, in the order the layout returns them, or
     * is empty when no presentation layout is available. These wrappers are the only content that
     * doexecute accepts.
     */
    public PresentableContent[] getAvailableContent()
    {
        Module[] modules = getPresentableModules();

        PresentableContent[] contents =
            new PresentableContentImpl[modules.length];

        for (int i = 0; i < modules.length; i++)
        {
            contents[i] = new PresentableContentImpl(modules[i]);
        }

        return contents;
    }


    /**
     * Returns an empty array instead of null when the module has no presentation layout API, so
     * callers can loop without a null check. In that case getAvailableContent returns nothing and
     * doexecute rejects any content as not found.
     */
    private Module[] getPresentableModules()
    {
        PresentationLayoutAPI api =
            ((PresentationModule)module).getPresentationLayoutApi();

        if (api == null)
        {
            return new Module[0];
        }

        return api.getPresentable();
    }


    /**
     * Passing null clears the choice, and doexecute then fails with the content-not-set error.
     */
    public void setContent(PresentableContent content)
    {
        contentToPresent = content;
    }


    /**
     * Passed as the second argument to present; false, the default, presents to everyone.
     */
    public void setPresentLocally(boolean presentLocally)
    {
        presentToSelf = presentLocally;
    }


    /**
     * Checks run in a fixed order: permission, then parameters, then group state. A caller who is
     * offline or not the chair therefore gets that error before any content problem is reported.
     */
    protected void doexecute()
        throws CommandExecutionException
    {
        validateIsOnlineAndIsChair();

        if (contentToPresent == null)
        {
            throw new CommandParameterException("the content to present must be set", // NOI18N
                i18n.getString(StringsProperties.PRESENTCMD_BADPARAMCONTENTNOTSET));
        }

        // Content built anywhere other than getAvailableContent is rejected here, because only the
        // private wrapper carries the Module that present needs.
        if (!(contentToPresent instanceof PresentableContentImpl))
        {
            throw new CommandParameterException("the content to present is not valid", // NOI18N
                i18n.getString(StringsProperties.PRESENTCMD_BADPARAMCONTENTINVALID,
                    new Object[] { contentToPresent.getDisplayName() }));
        }

        PresentableContentImpl content =
            (PresentableContentImpl)contentToPresent;

        // The presentable list is fetched again, so a wrapper whose module has left the list since
        // getAvailableContent was called fails here. Null entries are skipped and the match uses
        // Module.equals.
        Module[] possibles = getPresentableModules();
        boolean found = false;

        for (int i = 0; i < possibles.length; i++)
        {
            if ((possibles[i] != null) && possibles[i].equals(content.module))
            {
                found = true;
                break;
            }
        }

        if (!found)
        {
            throw new CommandParameterException("the content to present is not valid", // NOI18N
                i18n.getString(StringsProperties.PRESENTCMD_BADPARAMCONTENTINVALID,
                    new Object[] { contentToPresent.getDisplayName() }));
        }

        ClientGroup grp = ((PresentationModule)module).getClientGroup();

        // A PRESENTATION_OFF value or an empty encoded array decodes to PRESENTATION_OFF. Equality
        // compares only module names, so any decoded state with a non-empty name means a
        // presentation is already running.
        PresentationProtocol.PresentationModeState state =
            PresentationProtocol.PresentationModeState.decode(
                grp.getProperty(PresentationProtocol.FOCUSED_MODULE_PROPERTY));

        if (!state.equals(PresentationProtocol.PRESENTATION_OFF))
        {
            throw new CommandContextException(
                "Presentation mode is currently active", // NOI18N
                i18n.getString(StringsProperties.PRESENTCMD_BADCONTEXTALREADYPRESENTING));
        }

        // A false return from present is turned into an execution exception; nothing is rolled
        // back here.
        if (!((PresentationModule)module).present(content.module,
                presentToSelf))
        {
            throw new CommandExecutionException(
                "Presentation mode was not successful", // NOI18N
                i18n.getString(StringsProperties.PRESENTCMD_BADRESULTERROROCCURRED));
        }
    }

    /**
     * Exposes only a module's name, title and icon. The module field is read directly by doexecute
     * to find and present the module.
     */
    private static class PresentableContentImpl implements PresentableContent
    {
        public PresentableContentImpl(Module module)
        {
            this.module = module;
        }

        public String getName()
        {
            return module.getModuleName();
        }

        public String getDisplayName()
        {
            return module.getTitle();
        }

        public Icon getIcon()
        {
            return module.getIcon();
        }

        private Module module;
    }
}
