package com.apptimize;

public interface Converter<S, T>
{
    S serialize(T source);

    T deserialize(S value);

    Class<S> getSourceClass();

    Class<? extends T> getTargetClass();
}
