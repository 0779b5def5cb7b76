/*
 * Mutable box holding one value of type T, which may be null.
 */
package com.bytedance.bdtracker;

import androidx.annotation.Nullable;

final class ValueHolder<T> {
    @Nullable
    T value;
}
