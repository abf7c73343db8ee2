/*
 * Builds a control bar for one MediaPlayer: play/pause and 15-second seek buttons, a mute button
 * with a volume slider, a position slider, and status and time labels, laid out in a GridPane. The
 * constructor builds every node in initView first, because the listeners it then attaches to
 * status, current time and volume write to those nodes. Each listener posts its update to the
 * JavaFX thread with Platform.runLater. Playback time drives the position slider except while the
 * user drags it, and releasing the thumb seeks to that fraction of the total duration. The mute
 * button and the volume listener both work through the player's volume.
 */
package com.dormelio.jfxbrowser;

import java.net.URL;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

/**
 * MediaView scene panel that is its own custom control area.  Has play/pause, 
 * seek, time, volume adjust, etc 
 */
public class PlayerControlsView {
    // Jump forward, backward THIS many secs 
    private static final Duration SEEK_INTERVAL = Duration.seconds(15);
	
    private static final double CONTROLS_MIN_HEIGHT = 200;
    
    private MediaPlayer player;
    protected final Node viewNode;
    private Node controlPanel;
    private Slider volumeSlider;
    private Label statusLabel;
    private Slider positionSlider;
    private Label totalDurationLabel;
    private Label currentTimeLabel;
    // Image icons for pause/play
	private Image pauseImg;
	private Image playImg;
	private ImageView playPauseIcon;
	
    // Button/icons for mute/volume
	private Button volumeButton;
	private Image volImg;
	private Image volMuteImg;
	private ImageView volIcon;
	/**
	 * vol holds the volume saved at the moment of muting, and mute is true while the button has
	 * muted the player.
	 */
	private double vol;
	private boolean mute;	

    public PlayerControlsView( MediaPlayer mediaPlayer ) {
        player = mediaPlayer;
        // initView must come first, since the listeners registered next update the labels, sliders
        // and icons it creates.
        viewNode=initView();       
        mediaPlayer.statusProperty().addListener( new StatusListener() );
        mediaPlayer.currentTimeProperty().addListener( new CurrentTimeListener() );
        mediaPlayer.volumeProperty().addListener( new VolumeListener() );
    }

    public Node getViewNode() {
        return viewNode;
    }

    protected Node initView() {
        controlPanel = createControlPanel();
        volumeSlider = createSlider();
        // Both ranges are 0 to 1, which matches MediaPlayer volume; bindBidirectional sets the
        // slider to the player's current volume at bind time, overriding the 0 from createSlider.
        volumeSlider.valueProperty().bindBidirectional(player.volumeProperty());
        // "mute" volume button
        volumeButton=createVolumeButton();
        statusLabel = new Label( "Buffering" );
        positionSlider = createSlider();
        // Listens to valueChanging rather than value, so a seek happens when a drag ends, not on
        // every movement of the thumb.
        positionSlider.valueChangingProperty().addListener( new PositionListener() );
        // The total duration may not be known yet; StatusListener rewrites this label once the
        // status is known.
        totalDurationLabel = new Label( formatDuration( player.getTotalDuration() ) );
        currentTimeLabel = new Label( "00:00" );

        GridPane gp = new GridPane();
        gp.setHgap(1);
        gp.setVgap(1);        
        gp.setPadding(new Insets(10));
        // Five columns: a fixed 30-pixel button column, a 40–80 pixel spacer, a middle column that
        // takes all spare width, another spacer and another button column.
        ColumnConstraints buttonCol = new ColumnConstraints(30);
        ColumnConstraints spacerCol = new ColumnConstraints(40, 80, 80);
        ColumnConstraints middleCol = new ColumnConstraints();
        middleCol.setHgrow(Priority.ALWAYS);
        gp.getColumnConstraints().addAll( 
			new ColumnConstraints[] { 
				buttonCol, spacerCol, middleCol, spacerCol, buttonCol 
			}
		);
        GridPane.setValignment(volumeSlider, VPos.TOP);
        // Right-justify the status label        
        GridPane.setHalignment(statusLabel, HPos.RIGHT);         
        GridPane.setValignment(statusLabel, VPos.TOP);
        // Right-justify the current time label 
        GridPane.setHalignment(currentTimeLabel, HPos.RIGHT);
        
        // Adjust params (valign, halign) of volume icon
        GridPane.setValignment(volumeButton, VPos.TOP);
        GridPane.setHalignment(volumeButton, HPos.RIGHT);        
        gp.add(volumeButton, 0, 1);
        
       	gp.add(volumeSlider,     1, 1 );
        // The seek and play buttons span rows 0 and 1 of the middle column; row 1 holds the volume
        // controls and the status, and row 2 holds the time labels around the position slider.
        gp.add(controlPanel,     2, 0, 1, 2 );
        gp.add(statusLabel,      3, 1 );
        gp.add(currentTimeLabel, 1, 2 );
        gp.add(positionSlider,   2, 2 );
        gp.add(totalDurationLabel, 3, 2 );
        
        return gp;
    }
    
    /**
     * <code>createVolumeButton()</code> adds a "mute" volume button on the 
     * control bar.  Use two icons (on, off) to indicate state.
     */
	private Button createVolumeButton() {
    	// ICONS
    	URL url = this.getClass().getClassLoader().getResource(
				"resources/javafx-player-volume.png");
		volImg = new Image(url.toString());
		
    	url = this.getClass().getClassLoader().getResource(
				"resources/javafx-player-volume-mute.png");
		volMuteImg = new Image(url.toString());
		
		volIcon = new ImageView(volImg);

		Button volButton = new Button(null, volIcon);
		volButton.setOnAction(new EventHandler<ActionEvent>() {            
            @Override public void handle(ActionEvent e) {
            	// Toggles mute. At volume 0.6, a click saves vol=0.6 and sets 0, and the next
            	// click restores 0.6; through the binding the volume slider moves too, and
            	// VolumeListener swaps the icon.
            	if (mute)
            		player.setVolume(vol);
            	else {
            		vol = player.getVolume();
            		player.setVolume(0);
            	}
            	mute=!mute;
            }
        });
		return volButton;
	}    
    

	private Slider createSlider() {
        // The slider runs from 0 to 1; its initial 0.1 is replaced with 0 at once.
        Slider slider = new Slider( 0,1,0.1 );            
        slider.setValue( 0d );
        return slider;
    }

    private Button createPlayPauseButton() {           
    	// ICONS
    	URL url = this.getClass().getClassLoader().getResource(
				"resources/javafx-player-pause.png");
		pauseImg = new Image(url.toString());
		
    	url = this.getClass().getClassLoader().getResource(
				"resources/javafx-player-play.png");
		playImg = new Image(url.toString());
		
		playPauseIcon = new ImageView(playImg);
		
		Button playPauseButton = new Button(null, playPauseIcon);
        playPauseButton.setOnAction(new EventHandler<ActionEvent>() {            
            @Override public void handle(ActionEvent e) {
                // Any status other than PLAYING, such as PAUSED, STOPPED or READY, starts
                // playback.
                if( player.getStatus() == MediaPlayer.Status.PLAYING ) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });
		
        return playPauseButton;
    }
    
    private class StatusListener implements InvalidationListener {
        @Override public void invalidated( Observable obs ) {
            // The status is read when the posted task runs, not when the property was invalidated.
            Platform.runLater(new Runnable() {

                @Override public void run() {
                    updateStatus( player.getStatus() );
                }
            } );
        }

        public void updateStatus( MediaPlayer.Status stat ) {
            // Unknown or null status disables the controls and shows "Buffering"; any other status
            // enables them and refreshes the total duration, which is known by then.
            if ( stat == MediaPlayer.Status.UNKNOWN || stat == null)
			{
				controlPanel.setDisable(true);
                positionSlider.setDisable(true);            
                statusLabel.setText("Buffering");
			}
            else
            {
            	totalDurationLabel.setText(formatDuration(player.getTotalDuration()));
            	controlPanel.setDisable(false);
            	positionSlider.setDisable( false );
            	statusLabel.setText( stat.toString() );
	            // The icon shows the action a click will take: pause while playing, play
	            // otherwise.
	            if (stat == MediaPlayer.Status.PLAYING)
	            {
	            	playPauseIcon.setImage(pauseImg);
	            }
	            else
	            	playPauseIcon.setImage(playImg);
            }
        }
    }

    private Node createControlPanel() {
        Button playPauseButton = createPlayPauseButton();
        
        // Seek ahead, back buttons with png resources         
        // Seekback icon
        URL url = this.getClass().getClassLoader().getResource(
				"resources/javafx-player-seekB.png");
		Image seekB = new Image(url.toString());
		
		// Seekback button
		Button seekStartButton = new Button(null, new ImageView(seekB));
        seekStartButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
                // Seeks back only beyond 15 s: at 40 s it goes to 25 s, and at 10 s nothing
                // happens instead of clamping to 0.
                Duration curr=player.getCurrentTime();
                // Don't go past beginning of movie
                if (curr.greaterThan(SEEK_INTERVAL))
                	seekAndUpdatePosition(
                			player.getCurrentTime().subtract(SEEK_INTERVAL));
			}
		});
		
        // Seek ahead icon
        url = this.getClass().getClassLoader().getResource(
				"resources/javafx-player-seekF.png");
		Image seekF = new Image(url.toString());
		
		// Seek ahead button
		Button seekEndButton = new Button(null, new ImageView(seekF));
		seekEndButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
                Duration curr=player.getCurrentTime();
                // Don't go past end of movie
                if (curr.lessThan(player.getTotalDuration().subtract(SEEK_INTERVAL)))
                	seekAndUpdatePosition(curr.add(SEEK_INTERVAL));
			}
		});
		
		// Holds buttons and centers them in the control panel
		HBox hbox= new HBox();
		hbox.setAlignment(Pos.CENTER);
		hbox.setFillHeight(false);
		hbox.getChildren().addAll(
				seekStartButton, playPauseButton, seekEndButton);		
        
		return hbox;
    }
    
    private void seekAndUpdatePosition( Duration d ) {
        System.out.println("Update position " + formatDuration(d));
        // A stopped player is paused first, so the seek is made from a paused state.
        if (player.getStatus() == MediaPlayer.Status.STOPPED) {
            player.pause();
        }
        player.seek(d);
        // The slider moves at once instead of waiting for the next current-time update.
        updatePositionSlider(d);        
    }

    private class CurrentTimeListener implements InvalidationListener {
        @Override public void invalidated( Observable obs ) {
            Platform.runLater( new Runnable() {
                @Override public void run() {
                    Duration curr = player.getCurrentTime();
                    currentTimeLabel.setText( formatDuration( curr ));
                    updatePositionSlider( curr );
                }
            });
        }
    }
    
    /**
     * Sets the thumb position of the position slider based upon the
     * current time of the movie.
     * @param curr
     */
    private void updatePositionSlider( Duration curr ) {
        // While the user drags, time updates leave the thumb alone so it is not pulled from under
        // the pointer.
        if ( positionSlider.isValueChanging() ) {
            return;
        }
        
        Duration total = player.getTotalDuration();
        if ( total == null || curr == null) {
            positionSlider.setValue( 0 );
        } else {
            // The slider value is the elapsed fraction: 30 s of 120 s gives 0.25.
            positionSlider.setValue( curr.toMillis()/total.toMillis() );
        }                
    }

    /**
     * @param d
     * @return current time in MM:SS string
     */
    private String formatDuration( Duration d ) {
        double millis = d.toMillis();
        // 125,500 ms gives secs 5 and mins 2, so "02:05"; minutes do not wrap at an hour, so
        // 3,700,000 ms shows "61:40", and a NaN millisecond value, as Duration.UNKNOWN gives,
        // casts to 0.
        int secs = ((int) ((millis/1000))) % 60;
        int mins = (int) (millis/(60*1000));
        return String.format( "%02d:%02d", mins, secs );
    }

    /**
     * Listener for the position slider.  Seeks to the slider position
     * when the user stops dragging it.
     */
    private class PositionListener implements ChangeListener<Boolean> {
        @Override
        public void changed( ObservableValue<? extends Boolean> obs, Boolean oldv, Boolean newv ) {
            // Acts only on the true-to-false change, when a drag ends; a value of 0.5 on a 200 s
            // media seeks to 100 s.
            if ( oldv && !newv ) {
                double pos = positionSlider.getValue();
                Duration seekTo = player.getTotalDuration().multiply( pos );
                seekAndUpdatePosition( seekTo );
            }            
        }
    }
    
    /**
     * VolumeListener detects when the player changes volume.  For the mute
     * button, if at zero volume, display the mute icon, otherwise display 
     * the volume icon.
     */
    private class VolumeListener implements InvalidationListener {
        @Override public void invalidated( Observable obs ) {
            Platform.runLater( new Runnable() {
                @Override 
                public void run() {
                	// Any change that reaches zero volume, from the mute button or from the
                	// slider, shows the mute icon.
                	if (player.getVolume()==0)
						volIcon.setImage(volMuteImg);
                	else
						volIcon.setImage(volImg);
                }
            });
        }
    }
}
