package org.dorlerio.docker.trait;

import java.util.Optional;
import java.util.function.BiFunction;

import lombok.Getter;

import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.docker.tree.Dockerfile;
import org.dorlerio.internal.ListUtils;

/**
 * Stand-in for the framework's image reference trait: an image of a Dockerfile read as its name
 * and tag. A digest ({@code @sha256:…}) is neither, and a registry's port stays in the name.
 */
public class DockerImageReference {

    @Getter
    private final Dockerfile.Image tree;
    private final String name;
    private final String tag;
    private final String digest;

    DockerImageReference(Dockerfile.Image tree) {
        this.tree = tree;
        String text = tree.getText();
        int at = text.indexOf('@');
        digest = at < 0 ? "" : text.substring(at);
        String reference = at < 0 ? text : text.substring(0, at);
        int colon = reference.lastIndexOf(':');
        boolean tagged = colon > reference.lastIndexOf('/');
        name = tagged ? reference.substring(0, colon) : reference;
        tag = tagged ? reference.substring(colon + 1) : null;
    }

    public Optional<String> getImageName() {
        return name.isEmpty() ? Optional.empty() : Optional.of(name);
    }

    public Optional<String> getTag() {
        return Optional.ofNullable(tag);
    }

    /** The same image with the tag replaced; the name and any digest stay as written. */
    public Dockerfile.Image withTag(String tag) {
        return tree.withText(name + ":" + tag + digest);
    }

    public static class Matcher {

        /** Hands {@code fn} each image reference of a Dockerfile, and puts back the tree it returns. */
        public <P> TreeVisitor<Tree, P> asVisitor(BiFunction<DockerImageReference, P, Tree> fn) {
            return new TreeVisitor<Tree, P>() {
                @Override
                protected Tree accept(Tree tree, P p) {
                    if (!(tree instanceof Dockerfile)) {
                        return tree;
                    }
                    Dockerfile file = (Dockerfile) tree;
                    return file.withParts(ListUtils.map(file.getParts(), part -> part instanceof Dockerfile.Image
                            ? fn.apply(new DockerImageReference((Dockerfile.Image) part), p)
                            : part));
                }
            };
        }
    }
}
