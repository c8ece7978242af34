/*
 * A single-method receiver of a value of type T, used here to return asynchronous results.
 */
package com.telrofen.utils;

public interface Callback<T> {
    void callback(T t);
}
