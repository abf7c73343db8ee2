/*
 * Extends DataOutputStream and also keeps the target stream and the whiteboard context so that
 * code writing whiteboard data can reach both.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WBOutputStream extends DataOutputStream
   {
   private WhiteboardContext context = null;
   private OutputStream ostr = null;

  public WBOutputStream(OutputStream ostr, WhiteboardContext context)
     {
     super(ostr);
     this.ostr = ostr;
     this.context = context;
     }

  public OutputStream getOstr()
     {
     return this.ostr;
     }

  public void close() throws IOException
     {
     // The superclass close flushes buffered data before it closes the target stream.
     super.close();
     }

  public void dispose()
     {
     }

  public WhiteboardContext getContext()
     {
     return context;
     }
  }
