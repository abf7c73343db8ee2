/*
 * Pauses playback through the injected player module, refusing when the client is not in playback
 * or the recording is already paused. Guice calls both @Inject methods after construction, and
 * doexecute needs both to have run first.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNotPlaybackException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PausePlaybackCommand;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

/**
 * The pause playback command.
 */
public class PausePlaybackCmd
  extends AbstractCommand
  implements PausePlaybackCommand
{
  private I18n i18n = I18n.create(this);
  private PlayerModule module;
  private ClientProvider clientProvider;


  @Inject
  public void initPlayerModule(PlayerModule pm){
    module = pm;
  }

  @Inject
  public void initClientProvider(ClientProvider cp)
  {
    clientProvider = cp;
  }

  /**
   * Performs the action of this command, that is, pause playback.
   */
  public void doexecute()
    throws CommandExecutionException
  {
    // The playback check comes first, so a non-playback client gets CommandNotPlaybackException
    // even if the module reports paused.
    if (!clientProvider.get().isPlayback())
    {
      throw new CommandNotPlaybackException();
    }
    if (module.isPaused())
    {
      // The exception carries a fixed English text plus the localized string for the same
      // condition.
      throw new CommandContextException("The recording is already paused",
        i18n.getString(StringsProperties.PAUSEPLAYBACKCMD_BADCONTEXTALREADYPAUSED));
    }
    module.setPaused();
  }
}
