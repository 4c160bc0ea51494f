// Stand-in for com.gu:option's UnitFunction (not served by any registry): an action on a value.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
