/*
 * Packs a pixel rectangle as big-endian ints, deflates it in memory, then frames it onto the
 * caller's stream as a marker byte, a length and the compressed bytes.
 */
package com.dormelio.groupware.module.contentcapture;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class CompressedImageUtil
{
	public static final byte[] IMAGE = new byte[] { 0 };
	public static final boolean STATISTICS = (System.getProperty("tilestatistics", null) != null);

	/**
	 * An empty data array writes nothing to dataOut.
	 */
	public static void sendCompressedImage(int x, int y, int w, int h, int[] data, OutputStream dataOut, boolean reset) throws IOException
	  {
		// perform compression
		if (data.length > 0)
		  {
			// Compressing into memory first means the compressed length is known before the frame
			// is written.
			ByteArrayOutputStream deflated =
			  new ByteArrayOutputStream();
			OutputStream dOut =
			  new BufferedOutputStream(
				new DeflaterOutputStream(deflated));

			// output command, in-line
			sendInt(dOut, x);
			sendInt(dOut, y);

			// a negative width signals a reset
			sendInt(dOut, (reset ? -w : w));
			sendInt(dOut, h);
			sendInts(dOut, data);
			// Closing finishes the deflater so the last compressed block reaches the buffer.
			dOut.close();

			byte[] bytes = deflated.toByteArray();
			dataOut.write(IMAGE);
			sendInt(dataOut, bytes.length);
			dataOut.write(bytes);
			dataOut.flush();

			// Raw size is four bytes per pixel, so 1000 pixels compressed to 800 bytes reports
			// 1000*400/800 = 500 %.
			if (STATISTICS)
				System.out.println(", Compressed to pixel equivalents: " +
				  bytes.length + ", Compression: " +
				  ((data.length * 400) / bytes.length) +
				  " %");
		  }
	}

	private static void sendInt(OutputStream dOut, int value) throws IOException
	  {
		// 0x01020304 is written as bytes 01, 02, 03, 04.
		byte[] bytes = new byte[]
		  {
			(byte) (0xFF & (value >> 24)),
			(byte) (0xFF & (value >> 16)),
			(byte) (0xFF & (value >> 8)),
			(byte) (0xFF & (value >> 0))
		  };
		dOut.write(bytes);
	  }

	private static void sendInts(OutputStream dOut, int[] values) throws IOException
	  {
		// All values go into one array so the stream gets a single write.
		byte[] bytes = new byte[4 * values.length];
		int index = 0;

		for (int i = 0; i < values.length; i++)
		  {
			int value = values[i];
			bytes[index++] = (byte) (0xFF & (value >> 24));
			bytes[index++] = (byte) (0xFF & (value >> 16));
			bytes[index++] = (byte) (0xFF & (value >> 8));
			bytes[index++] = (byte) (0xFF & (value >> 0));
		  }

		dOut.write(bytes);
	  }

}
