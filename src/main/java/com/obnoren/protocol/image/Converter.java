/*
 * Turns input data of type D into a result of type T.
 */
package com.obnoren.protocol.image;

public abstract interface Converter<T, D> {
    public abstract T convert(D data);
}
