/*
 * A single-value enum; PodcastPreferences stores and restores its constant by name.
 */
package com.mivorio.dev230101.app214419;

/**
 * Which player plays the audio.
 */
public enum PlayerType {
    STREAM
}
