/*
 * Stops local audio when asked through the command engine. doexecute calls validateIsOnline, takes
 * an AudioBean from the injected provider, looks up the local participant in the bean's session
 * and checks its "AudioPermission" value before asking the bean to stop. initAudioBeanProvider
 * must have run before doexecute, or beanProvider is still null. Every refusal ends as an
 * exception and not as a return value.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNoPermissionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopAudioCommand;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRSession;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Command that causes audio transmission to be stopped
 */
public class StopAudioCmd
        extends AbstractCommand
        implements StopAudioCommand {
    private I18n i18n = I18n.create(this);
    private Provider<AudioBean> beanProvider;

    @Inject
    public void initAudioBeanProvider(Provider<AudioBean> bp) {
        beanProvider = bp;
    }

    public void doexecute()
            throws CommandExecutionException {
        validateIsOnline();
        AudioBean bean = beanProvider.get();
        CRSession session = bean.getSession();
        CRParticipant me = session.getMe();
        // With no local participant there is no ID to check the permission against, so this case
        // is reported as a permission failure, not a context failure.
        if (me != null) {
            if (!session.getPermissionValue(
                    "AudioPermission", me.getID())) {
                throw new CommandNoPermissionException(
                        "You have no Audio permission.");
            }

            // A false result means stopping is not possible in the current state; it becomes a
            // context error carrying both an English text and a localized message.
            if (!bean.stopAudioCmd()) {
                throw new CommandContextException(
                        "Transmit audio cannot be stopped right now",
                        i18n.getString(
                                StringsProperties.STOPAUDIOCMD_BADCONTEXTCANNOTSTOP));
            }
        } else {
            throw new CommandNoPermissionException("No Me Participant.");
        }
    }
}
