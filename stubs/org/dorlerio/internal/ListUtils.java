package org.dorlerio.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the framework's list helpers.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * The same list when {@code fn} returns every element as it was, else a new list; an element
     * for which {@code fn} returns null is dropped.
     */
    public static <T> List<T> map(List<T> list, Function<T, T> fn) {
        List<T> mapped = new ArrayList<>(list.size());
        boolean changed = false;
        for (T element : list) {
            T result = fn.apply(element);
            changed |= result != element;
            if (result != null) {
                mapped.add(result);
            }
        }
        return changed ? mapped : list;
    }
}
