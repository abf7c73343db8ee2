package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.JProgressBar;

/* Interface for StarOffice / OpenOffice.org conversion tools.  Provides the
 * methods a client uses to connect to StarOffice / OpenOffice.org and
 * convert presentations. 
 */
public interface StarOfficeLoaderInterface
{
	
	/**
	 * createLoader calls this right after instantiation, passing the installation's program path
	 * and the caller's host, port and resources.
	 */
	void initialize(String host, String port, String programPath, I18n i18n);
	
	/** Stops StarOffice / OpenOffice.org */
	void stopStarOffice();
	
	/**
	 * Receives the installation information and a progress bar to update while connecting.
	 */
	boolean connect(StarOfficeInformation info, JProgressBar progress);
	
	/**
	 * Called with the installation information, the source file, the output image directory and a
	 * progress bar, followed by the conversion options.
	 */
	boolean convertFile(
		StarOfficeInformation info,
		File inputPPTFile,
		File imageDir,
		JProgressBar progress,
		int invertStart,
		int invertEnd,
		boolean wide,
		boolean highRes,
		int rotationDegrees,
		int startIndex,
		int interval);

	/**
	 * Ends the current conversion.
	 */
	void endConversion();
	
	public PresentationImage[] getImages(int sectionNum);
	
	public String getTitle(int sectionNum);
	
	public int getImageCount();
}
