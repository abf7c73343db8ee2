package com.dormelio.util;

import java.io.IOException;

/**
 * This exception is thrown when something can't be encoded, such as a
 * character sequence.
 */
public class
        EncodingException
        extends IOException
{
  /**
   * Without a message, getMessage() returns null.
   */
  public EncodingException()
  {
  }

  public EncodingException( String msg )
  {
    super( msg );
  }
}
