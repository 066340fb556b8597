package ru.melrano.sdakit.contacts.domain;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Contact source.
 */
@Keep
public interface ContactSource {

    /**
     * Load a list of contacts.
     */
    List load(boolean needCleanCache);

}
