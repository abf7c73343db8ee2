package com.dormelio.util.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile with extensions to meet the <code>RandomDataInput</code>
 * interface.
 */
public class RandomInputFile extends RandomAccessFile implements RandomDataInput
{
	/**
	 * Captured once when the file is opened. Later growth of the file does not change it.
	 */
	private long expected = -1;

	/**
	 * Opens a file for random access with the given mode.
	 */
	public RandomInputFile(String path, String mode) throws IOException
	{
		super(path,mode);
		// A file newly created in "rw" mode gives 0.
		expected = new File(path).length();
	}

	/**
	 * Opens a file for random access with the given mode.
	 */
	public RandomInputFile(File file, String mode) throws IOException
	{
		super(file,mode);
		expected = file.length();
	}

	/**
	 * Returns the length of the file when it was opened.
	 */
	public long getExpectedLength()
	{
		return expected;
	}
}
