package org.dorlerio;

/**
 * Stand-in for the framework's source file: the root of a file's tree, which prints the file back.
 */
public interface SourceFile extends Tree {

    String printAll();
}
