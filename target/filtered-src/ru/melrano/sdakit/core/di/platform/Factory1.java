package ru.melrano.sdakit.core.di.platform;

import androidx.annotation.Keep;

/**
 * Simple factory which can be used to create another classes with passed parameters.
 *
 * @param <T>   factory's output type.
 * @param <ARG> argument type.
 */
@Keep
public interface Factory1<T, ARG> {

    /**
     * The single argument arg is passed in for each created instance.
     */
    public T create(ARG arg);

}
