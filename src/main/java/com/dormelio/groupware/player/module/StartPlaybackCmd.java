package com.dormelio.groupware.player.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNotPlaybackException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StartPlaybackCommand;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

/**
 * StartPlaybackCmd provides the start playback command to START playing
 * the playback file.
 */
public class StartPlaybackCmd extends AbstractCommand implements StartPlaybackCommand
{
  private I18n                  i18n            = I18n.create(this);

  private PlayerModule          module  = null;
  private ClientProvider        clientProvider = null;

  /**
   * Create a StartPlaybackCmd object.
   *
   * @param moduleProvider PlayerModule
   */
  @Inject
  public StartPlaybackCmd(final PlayerModule moduleProvider)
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

    if (module.isPlaying()) {
      throw new CommandContextException(
          "The recording is already playing",
          i18n.getString(StringsProperties.STARTPLAYBACKCMD_BADCONTEXTALREADYPLAYING));
    }

    module.setPlaying();
  }
}
