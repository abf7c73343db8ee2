/*
 * Picks one Windows audio backend when constructed and forwards every AudioSupport call to it
 * unchanged. The constructor chooses WaveAudio when the USE_WAVE_AUDIO debug flag is enabled or
 * the OS major version is below 6. Otherwise it chooses CoreAudio. The choice is held in
 * audioSupport and never changes for the life of the object. Each method passes its arguments
 * straight through and returns the backend's result, so call order, value ranges and device
 * handles follow the rules of the selected backend.
 */
package com.dormelio.groupware.audio.module.windows;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.groupware.audio.module.DeviceSelectionPanel;
import com.dormelio.platform.Platform;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Wrapper selecting the wave audio or core audio input / output
 * implementation.
 */
public class WinAudioSupport implements AudioSupport {
    /** The major OS version for Windows Vista. */
    private static final int VISTA = 6;

    /** The audio support implementation. */
    private AudioSupport audioSupport;

    /** Select the best audio device implementation for this system. */
    public WinAudioSupport() {
        /*
         * Use WaveAudio if wave audio was explicitly requested or if this is
         * older than Windows Vista. Otherwise, select CoreAudio.
         */
        if (AudioDebug.USE_WAVE_AUDIO.isEnabled()
            || Platform.getVersion() < VISTA) {
            // Example: a major version of 5 gives 5 < 6 and lands here even with the debug flag
            // off; on version 6 or above, only the enabled flag leads here.
            audioSupport = new WaveAudio();
        } else {
            // Reached only when the flag is disabled and the major version is 6 or more, for
            // instance version 10.
            audioSupport = new CoreAudio();
        }
    }

    /**
     * Reports the selected backend's latent sample count; this wrapper adds no buffering of its
     * own.
     */
    public int getLatentInputSamplesCount() {
        return audioSupport.getLatentInputSamplesCount();
    }

    public int getLatentOutputSamplesCount() {
        return audioSupport.getLatentOutputSamplesCount();
    }

    public void closeMike() {
        audioSupport.closeMike();
    }

    public void closeSpkr() {
        audioSupport.closeSpkr();
    }

    public void flushMike() {
        audioSupport.flushMike();
    }

    public void flushSpkr() {
        audioSupport.flushSpkr();
    }

    public String getInputDevice() {
        return audioSupport.getInputDevice();
    }

    public String[] getInputDeviceList() {
        return audioSupport.getInputDeviceList();
    }

    /**
     * deviceHnd values come from the same backend instance, for example from getInputDeviceList,
     * so list and lookup stay consistent.
     */
    public String getInputDeviceDisplayName(String deviceHnd) {
        return audioSupport.getInputDeviceDisplayName(deviceHnd);
    }

    public DeviceSelectionPanel getInputDeviceSelectionPanel(JButton okBtn,
        ActionListener selectionAL) {
        return audioSupport.getInputDeviceSelectionPanel(okBtn, selectionAL);
    }

    public int getMikeBoost() {
        return audioSupport.getMikeBoost();
    }

    public int getMikeGain() {
        return audioSupport.getMikeGain();
    }

    public String getOutputDevice() {
        return audioSupport.getOutputDevice();
    }

    public String[] getOutputDeviceList() {
        return audioSupport.getOutputDeviceList();
    }

    public String getOutputDeviceDisplayName(String deviceHnd) {
        return audioSupport.getOutputDeviceDisplayName(deviceHnd);
    }

    public DeviceSelectionPanel getOutputDeviceSelectionPanel(JButton okBtn,
        ActionListener selectionAL) {
        return audioSupport
            .getOutputDeviceSelectionPanel(okBtn, selectionAL);
    }

    public int getSpkrVolume() {
        return audioSupport.getSpkrVolume();
    }

    /**
     * Forwards initialization to the backend chosen in the constructor; the wrapper performs no
     * setup itself.
     */
    public void initialize() {
        audioSupport.initialize();
    }

    public boolean isInputDeviceSelectionSupported() {
        return audioSupport.isInputDeviceSelectionSupported();
    }

    public boolean isOutputDeviceSelectionSupported() {
        return audioSupport.isOutputDeviceSelectionSupported();
    }

    /**
     * The wrapper neither checks desiredRate nor interprets the returned value; both belong to the
     * backend.
     */
    public int openMike(int desiredRate) {
        return audioSupport.openMike(desiredRate);
    }

    public int openSpkr(int desiredRate) {
        return audioSupport.openSpkr(desiredRate);
    }

    /**
     * samplesOff and samplesCnt are passed through unchecked, leaving bounds against the array to
     * the backend.
     */
    public void readMike(short[] samples, int samplesOff, int samplesCnt) {
        audioSupport.readMike(samples, samplesOff, samplesCnt);
    }

    public void setInputDevice(String device) {
        audioSupport.setInputDevice(device);
    }

    public void setMikeBoost(int percent) {
        audioSupport.setMikeBoost(percent);
    }

    public void setMikeGain(int percent) {
        audioSupport.setMikeGain(percent);
    }

    public void setOutputDevice(String device) {
        audioSupport.setOutputDevice(device);
    }

    public void setOwner(Component owner) {
        audioSupport.setOwner(owner);
    }

    public void setSpkrVolume(int percent) {
        audioSupport.setSpkrVolume(percent);
    }

    public boolean supportsFullDuplex() {
        return audioSupport.supportsFullDuplex();
    }

    /**
     * audioSupport is not cleared after terminating, so later calls still reach the same
     * terminated backend.
     */
    public void terminate() {
        audioSupport.terminate();
    }

    public void writeSpkr(short[] samples, int samplesOff, int samplesCnt) {
        audioSupport.writeSpkr(samples, samplesOff, samplesCnt);
    }
}
