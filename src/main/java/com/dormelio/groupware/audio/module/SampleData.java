/*
 * Describes a slice of 16-bit samples: dataLen values starting at dataOff in dataBuf.
 */
package com.dormelio.groupware.audio.module;

public class SampleData
{
   public short[] dataBuf;
   public int dataOff;
   public int dataLen;

   public SampleData(short[] dataBuf, int dataOff, int dataLen)
   {
      this.dataBuf = dataBuf;
      this.dataOff = dataOff;
      this.dataLen = dataLen;
   }
}
