package com.dormelio.groupware.player.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNotPlaybackException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopPlaybackCommand;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

/**
 * StopPlaybackCmd provides the stop playback command to STOP playing
 * the playback file.
 */
public class StopPlaybackCmd extends AbstractCommand implements StopPlaybackCommand
{
  private I18n                  i18n            = I18n.create(this);

  private PlayerModule          module  = null;
  private ClientProvider        clientProvider = null;

  /**
   * Create a StopPlaybackCmd object.
   *
   * @param moduleProvider PlayerModule
   */
  @Inject
  public StopPlaybackCmd(final PlayerModule moduleProvider)
  {
    module  = moduleProvider;
  }

  /**
   * Inject the client provider.
   *
   * @param newClientProvider ClientProvider
   */
  @Inject
  public void initClientProvider(final ClientProvider newClientProvider)
  {
    clientProvider = newClientProvider;
  }

  /**
   * Do the real work of executing this command.
   *
   * @throws CommandExecutionException on failure
   */
  @Override
  public void doexecute() throws CommandExecutionException
  {
    if (!clientProvider.get().isPlayback()) {
      throw new CommandNotPlaybackException();
    }

    if (module.isStopped()) {
      throw new CommandContextException(
          "The recording is already stopped",
          i18n.getString(StringsProperties.STOPPLAYBACKCMD_BADCONTEXTALREADYSTOPPED));
    }

    module.setStopped();
  }
}
