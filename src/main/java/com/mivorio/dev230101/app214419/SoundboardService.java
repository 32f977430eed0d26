/*
 * Gives the soundboard its own playback action strings: each getter appends a fixed verb to one
 * shared prefix, so the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions all sit in one soundboard
 * namespace.
 */
package com.mivorio.dev230101.app214419;

/**
 * The audio service of the soundboard screens, which bind it with its START action and drive it
 * with its own actions.
 */
public class SoundboardService extends AudioService {

    /**
     * Changing this prefix changes every action string, so intents built elsewhere from the old
     * strings would no longer match.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app214419.soundboard.action.";

    @Override
    public String getPlayAction() {
        return PREFIX + "PLAY";
    }

    @Override
    public String getPauseAction() {
        return PREFIX + "PAUSE";
    }

    @Override
    public String getStopAction() {
        return PREFIX + "STOP";
    }

    @Override
    public String getPreviousAction() {
        return PREFIX + "PREVIOUS";
    }

    @Override
    public String getNextAction() {
        return PREFIX + "NEXT";
    }
}
