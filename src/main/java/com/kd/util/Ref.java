package com.kd.util;

/**
 * A value holder that an anonymous class can write to.
 */
public class Ref<T> {
    public T _value;

    public Ref(T value) {
        _value = value;
    }
}
