package org.dorlerio;

/**
 * Stand-in for the framework's recipe: its options come through the constructor, and
 * {@link RunRecipe} runs its visitor on each file.
 */
public abstract class Recipe {

    public abstract TreeVisitor<?, ExecutionContext> getVisitor();
}
