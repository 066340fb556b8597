package ru.melrano.sdakit.audio.config;

import _u5c5.p80;

import ru.melrano.sdakit.core.config.domain.FeatureFlag;

/**
 * The class can be used to specify which TTS engine to be used in the application.
 */
public interface TtsEngineFeatureFlag extends FeatureFlag {

    /**
     * Supplies the decoder for the TTS engine this flag selects.
     */
    p80 getDecoder();

}
