package org.dorlerio;

/**
 * Stand-in for the framework's tree: a node that a {@link TreeVisitor} visits.
 */
public interface Tree {
}
