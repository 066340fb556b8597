package ru.melrano.sdakit.core.di.platform;

import androidx.annotation.Keep;

/**
 * Simple factory which can be used to create another classes.
 *
 * @param <T> factory's output type.
 */
@Keep
public interface Factory0<T> {

    /**
     * Takes no arguments; the output type T is fixed by the factory.
     */
    public T create();

}
