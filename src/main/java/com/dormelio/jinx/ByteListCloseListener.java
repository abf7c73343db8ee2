package com.dormelio.jinx;

/**
 * A listener for the close event of an output stream
 */
public interface ByteListCloseListener
{
   /**
    * This method is invoked when the associated output stream is closed by the
    * client.
    *
    * @param stream the closed stream
    */
   void streamClosed(ByteListOutputStream stream);

} // ByteListCloseListener
