package com.apptimize;

/**
 * A codec between values and their JSON form S.
 */
interface TypedCodec<S> extends Converter<S, Object> {
}
