package org.dorlerio;

import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Stand-in for the framework's tree visitor: {@link #visit} keeps the path to the visited node
 * in the cursor and hands the node to {@link #accept}, which returns it, or its replacement.
 */
public abstract class TreeVisitor<T extends Tree, P> {

    private Cursor cursor = new Cursor(null, "root");

    public Cursor getCursor() {
        return cursor;
    }

    @SuppressWarnings("unchecked")
    public T visit(Tree tree, P p) {
        cursor = new Cursor(cursor, tree);
        try {
            return accept((T) tree, p);
        } finally {
            cursor = cursor.parent;
        }
    }

    protected abstract T accept(T tree, P p);

    public static class Cursor {
        private final Cursor parent;
        private final Object value;

        Cursor(Cursor parent, Object value) {
            this.parent = parent;
            this.value = value;
        }

        /** The values from the one visited now up to the root that pass the filter. */
        public Stream<Object> getPathAsStream(Predicate<Object> filter) {
            return Stream.iterate(this, c -> c != null, c -> c.parent).map(c -> c.value).filter(filter);
        }
    }
}
