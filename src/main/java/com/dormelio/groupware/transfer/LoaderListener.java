package com.dormelio.groupware.transfer;

/**
 * Callbacks for the three major loader operations.
 * 
 */
public interface LoaderListener
{
  /**
   * Actually starting the transfer. The loader has completed the open
   * operation and holds the shared library lock while this is called.
   * <p>
   * Objects implementing <code>LoaderListener</code> may use this callback to
   * perform additional setup that cannot be done asynchronously.
   * 
   * @param loader
   *          the loader attempting the transfer.
   * @return <code>true</code> if the load may proceed.
   */
  public boolean startingLoad(AbstractLoader loader);

  /**
   * Ask whether the loader may begin transmitting the data it reads from its
   * source.
   * 
   * @param loader
   *          the loader attempting the transfer.
   * @return <code>true</code> if the load may proceed.
   */
  public boolean mayTransmit(AbstractLoader loader);

  /**
   * Check the quota for the loader.
   * 
   * @param loader
   *          the loader attempting the transfer.
   * @return <code>true</code> if the quota allows the load.
   */
  public boolean quotaCheck(AbstractLoader loader);
}
