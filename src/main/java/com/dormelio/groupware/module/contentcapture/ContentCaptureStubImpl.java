/*
 * Stands in for ContentCapture when capture is disabled, with two kinds of behaviour.
 * Registration, status and send methods that the rest of the application may call anyway do
 * nothing or return a neutral answer. Methods that only make sense with a live capture session
 * throw a RuntimeException whose message names the method. ContentCaptureProviderImpl installs
 * this class as the shared instance when neither capture property is set.
 */
package com.dormelio.groupware.module.contentcapture;

import com.dormelio.contentcapture.CaptureBacklogCallback;
import com.dormelio.contentcapture.CaptureClientConnection;
import com.dormelio.contentcapture.CaptureLogicalImageRoot;
import com.dormelio.contentcapture.CaptureTextInput;
import com.dormelio.contentcapture.CaptureTile;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.util.ApplicationProperties;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;

/**
 * Stub implementation of ContentCapture used when content capture is not desired
 *
 */
class ContentCaptureStubImpl extends ContentCapture {

  /**
   * Returns itself rather than null so a caller that uses the result goes on working against the
   * stub.
   */
  public ContentCapture registerImageModule(String moduleName, String feedName, Container container,
                                            ImageIcon icon, byte panelMode, byte layer) {
    return this;
  }

  public ContentCapture registerTextModule(String moduleName, String feedName,
                                           CaptureBacklogCallback callback,
                                           CaptureTextInput textInput, ImageIcon icon,
                                           byte panelMode, byte layer) {
    return this;
  }

  public ContentCapture registerAudioModule(String moduleName, String feedName, ImageIcon icon, byte panelMode,
                                            byte layer) {
    return this;
  }

  /**
   * false tells the caller that no component was bound.
   */
  public boolean bindImageComponent(String moduleName, String feedName, Container container) {
    return false;
  }

  /**
   * Returns null, so there is no recording button to place.
   */
  public AbstractButton getContentCaptureRecordingButton() {
    return null;
  }

  public boolean isContentCaptureEnabled() {
    return false;
  }

  @Override
  public boolean isCapturingData() {
    return false;
  }

  /**
   * Reports echoing as on even though isCapturingData reports capture as off.
   */
  @Override
  public boolean isEchoingData() {
    return true;
  }

  public void setConditionData(byte[] conditionData) {
  }

  /**
   * start and shutdown are empty so lifecycle calls can be made on either implementation.
   */
  @Override
  public void start() {
  }

  @Override
  public void shutdown() {
  }

  public void sendAudio(short talkerAddress, byte[] codedAudio) {
  }

  public void sendAudioGrant(short talkerAddress, boolean grant) {
  }

  public void sendIndexMark(String modName, String kind, String detail, long time) {
  }

  public void setSessionName(String title) {
  }

  public void setText(String text) {
  }

  public void setText(short author, String text) {
  }

  public void setTime(long time) {
  }

  public void setTitle(String title) {
  }

  public void setFeedVisible(boolean visible) {
  }

  /**
   * Never blocks quitting; the component is ignored.
   */
  public boolean canQuit(Component component) {
    return true;
  }

  public void iconifyIfNotEchoing(Frame frame) {
  }

  /**
   * From here to the end, each method except processArguments throws, so reaching one of them
   * means a live capture path ran while capture was disabled.
   */
  @Override
  public int getSendDelay() {
    throw new RuntimeException("getSendDelay called on AttendanceServiceStub");
  }

  @Override
  public void unsubscribeFromFeed(String feedName, CaptureClientConnection connection) {
    throw new RuntimeException("unsubscribeFromFeed called on AttendanceServiceStub");
  }

  @Override
  public short getFeedIndex(String feedName) {
    throw new RuntimeException("getFeedIndex(feedName) called on AttendanceServiceStub");
  }

  /**
   * addClient is how ContentCaptureIO registers each accepted socket; the provider passes only the
   * full implementation to ContentCaptureIO, never this stub.
   */
  @Override
  public void addClient(CaptureClientConnection connection) {
    throw new RuntimeException("addCLient called on ContentCaptureStub");
  }

  @Override
  public boolean allowUpscale() {
    throw new RuntimeException("allowUpscale called on ContentCaptureStub");
  }

  @Override
  public ContentCapture getFeed(short feedIndex) {
    throw new RuntimeException("getFeed(feedIndex) called on ContentCaptureStub");
  }

  public ContentCapture getFeed(String feedName) {
    throw new RuntimeException("getFeed(feedName) called on ContentCaptureStub");
  }

  public String getFeedName(short feedIndex) {
    throw new RuntimeException("getFeedName(feedIndex) called on ContentCaptureStub");
  }

  @Override
  public String getFeedName() {
    throw new RuntimeException("getFeedName() called on ContentCaptureStub");
  }

  @Override
  public CaptureLogicalImageRoot getImageRoot() {
    throw new RuntimeException("getImageRoot() called on ContentCaptureStub");
  }

  @Override
  public Dimension getImageSize() {
    throw new RuntimeException("getImageSize() called on AttendanceServiceStub");
  }

  @Override
  public void acceptSubscriberTextInput(String textInput) {
    throw new RuntimeException("acceptSubscriberTextInput called on AttendanceServiceStub");
  }

  @Override
  public boolean isImageSizeSet() {
    throw new RuntimeException("isImageSizeSet called on AttendanceServiceStub");
  }

  @Override
  public void sendImageTiles(CaptureTile[] tileArray) {
    throw new RuntimeException("sendImageTiles called on AttendanceServiceStub");
  }

  /**
   * Empty, so processArguments can be given the same properties as the full implementation without
   * failing.
   */
  @Override
  public void processArguments(ApplicationProperties appProps) {
  }

  public long sessionTime(long timeIn) {
    throw new RuntimeException("sessionTime(timeIn) called on AttendanceServiceStub");
  }

  @Override
  public long sessionTime() {
    throw new RuntimeException("sessionTime called on AttendanceServiceStub");
  }

  @Override
  public void setSizeChanged(Dimension imageSize) {
    throw new RuntimeException("setSizeChanged called on AttendanceServiceStub");
  }

  @Override
  public void subscribeFeed(String feedName, CaptureClientConnection connection, boolean reconnect) {
    throw new RuntimeException("subscribeFeed called on AttendanceServiceStub");
  }
}
