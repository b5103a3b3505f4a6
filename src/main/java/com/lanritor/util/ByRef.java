package com.lanritor.util;

/**
 * Holds a value that a method hands back through a parameter.
 */
public class ByRef<T> {
    private T value;

    public ByRef() {
    }

    public ByRef(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
