/*
 * Embeds a JavaFX media player in a Swing JFXPanel and exposes it through the browser pane
 * interface. The constructor creates the panel and queues the scene setup on the JavaFX thread.
 * openURL queues its own task on the same thread, so that task runs after the setup. openURL
 * treats its argument as a media source, replaces any earlier player, and shows a MediaView with a
 * PlayerControlsView bar beneath it. stop and dispose only halt the current player, and the
 * history methods do nothing.
 */
package com.dormelio.jfxbrowser;

import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.BrowserPaneImplAdapter;

import java.awt.Component;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;

/**
 * MediaPlayer implementation.
 * </p>
 * Dependencies:
 * <ul>
 * <li>PlayerControlsView - the control-bar presentation and behavior
 * <li>JFXPanel (JComponent) - allows embedding into Swing
 * </ul>
 */
public class MyMediaPlayer extends BrowserPaneImplAdapter 
                                  implements BrowserPaneImpl {
    BorderPane root;
    Scene scene;
    private JFXPanel panel;
	private Media media;
	private MediaPlayer player;
	private MediaView view;
    private PlayerControlsView playerControlsView;
    
    public MyMediaPlayer() {
    	panel = new JFXPanel();
    	// Until the queued setup runs, root and scene are null; Platform.runLater runs runnables
    	// in the order they are posted, so tasks queued later by openURL find them set.
    	initPlayer();
    }
    
    private void initPlayer() {
    	Platform.runLater(new Runnable() {
            @Override public void run() {
            	root = new BorderPane();            	
                scene = new Scene(root);
                scene.setFill(Color.BLACK);
                panel.setScene(scene);            	
            }
    	});
    }
    
    /* (non-Javadoc)
	 * @see com.dormelio.browser.BrowserPaneImplAdapter#getComponent()
	 */
	@Override
	public Component getComponent() {
		return panel;
	}

	@Override
	public void dispose() {
		// Only queues the same stop as stop(); the player object is kept.
		stop();
	}

	@Override
	public byte getInitState() {
		// Reports 0 whatever the panel or player is doing.
		return 0;
	}

	@Override
	public void goBack() {
	}

	@Override
	public void goForward() {
	}
	
	@Override
	public void openURL(final String html) {
		Platform.runLater(new Runnable() {
            @Override public void run() {
        		// The earlier player is stopped and disposed before it is replaced, so two sources
        		// never play at once.
        		if (player != null) {
        			player.stop();
        			player.dispose();
        			player = null;
        		}
        		String file = parseHTML(html);
        		// Media takes a URI string; if the source is rejected, the exception ends this
        		// task and player stays null, because the earlier player was cleared just above.
        		media = new Media(file);
        		player = new MediaPlayer(media);
        		player.setAutoPlay(true);
        		// MediaPlayer.stop rewinds to the start time, so at the end the media goes back to
        		// its beginning instead of resting on the last frame.
        		player.setOnEndOfMedia(new Runnable() {
                    @Override public void run() {
                    	player.stop();
                    }
        		});
        		view = new MediaView(player);
        		
        		DoubleProperty width = view.fitWidthProperty();
        		DoubleProperty height = view.fitHeightProperty();
        		// selectDouble follows the view's scene as it is attached, so the fit width tracks
        		// the scene width; with preserve ratio on, the height follows from the media's
        		// aspect ratio.
        		width.bind(Bindings.selectDouble(view.sceneProperty(), "width"));
        		view.setPreserveRatio(true);
        		
        		// Add play/pause button and time labels        
        		playerControlsView = new PlayerControlsView(player);
        		
        		// Setting center and bottom again replaces the previous view and control bar.
        		root.setCenter(view);
        		root.setBottom(playerControlsView.getViewNode());            	
            }
		});
	}

	@Override
	public void stop() {
		// Stop on the JFX application thread
		Platform.runLater(new Runnable() {
            @Override public void run() {
        		// player is null until the first openURL task has run.
        		if (player!=null)
        			player.stop();
            }
		});
	}
	
	/**
	 * Placeholder for HTML parser.
	 * 
	 * @param html
	 * @return the media source, currently the input unchanged
	 */
	private String parseHTML(String html)
	{
		return html;
	}
}
