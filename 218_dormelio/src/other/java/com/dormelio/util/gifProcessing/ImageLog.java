/*
 * Shows images with captions in one scrollable window for inspection. The window is created on the
 * first addImage call and shared through static fields. clear removes the captioned entries, and
 * the raster overload wraps pixel data into an Image first.
 */
package com.dormelio.util.gifProcessing;

import com.dormelio.compatibility.CFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public
class ImageLog {
	// keep the constructor hidden, this is a utility class
	private ImageLog() {
	}

	static JFrame frame = null;
	static JPanel panel;
	static JScrollPane scroller;

	public static void addImage( Image image, String msg ) {
		try {
			if( frame == null ) {
				frame = new CFrame( "Image Log" );
				frame.setSize( 400, 400 );
				frame.getContentPane().setLayout( new BorderLayout() );
				panel = new JPanel( new FlowLayout() );
				panel.setSize( 1000, 100000 );
				// 22 and 32 are the JScrollPane policies for always showing the vertical and
				// horizontal scroll bars.
				scroller = new JScrollPane( panel, 22, 32 );
				frame.getContentPane().add( scroller, BorderLayout.CENTER );
				frame.setVisible( true );
			}

			JLabel label = new JLabel( msg, new ImageIcon( image ), JLabel.TRAILING );
			panel.add( label, null );
			scroller.validate();
			panel.repaint();
		} catch( Throwable t ) {
			t.printStackTrace();
		}
	}

	public static void clear() {
		if( frame != null ) {
			for( int i = panel.getComponentCount() - 1; i >= 0; i-- ) {
				if( panel.getComponent( i ) instanceof JLabel ) {
					panel.remove( i );
				}
			}
			frame.repaint();
		}
	}

	public static void addImage(int[] raster, int logicalWidth, int logicalHeight, int width, String msg ) {

		// Rows are read with a stride of width while the image is logicalWidth wide; the trailing
		// star marks entries built from a raster.
		MemoryImageSource imageSource = new MemoryImageSource( logicalWidth, logicalHeight, raster, 0, width );
		Image image = Toolkit.getDefaultToolkit().createImage( imageSource );

		addImage( image, msg + "*" );
	}
}
