package org.dorlerio.yaml;

import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.yaml.tree.Yaml;

/**
 * Stand-in for the framework's YAML visitor: one visit method a node type, each visiting the
 * node's children through {@link #visit} and returning the same node when nothing below changed.
 */
public class YamlIsoVisitor<P> extends TreeVisitor<Yaml, P> {

    @Override
    protected Yaml accept(Yaml tree, P p) {
        if (tree instanceof Yaml.Documents) {
            return visitDocuments((Yaml.Documents) tree, p);
        } else if (tree instanceof Yaml.Document) {
            return visitDocument((Yaml.Document) tree, p);
        } else if (tree instanceof Yaml.Mapping) {
            return visitMapping((Yaml.Mapping) tree, p);
        } else if (tree instanceof Yaml.Mapping.Entry) {
            return visitMappingEntry((Yaml.Mapping.Entry) tree, p);
        } else if (tree instanceof Yaml.Sequence) {
            return visitSequence((Yaml.Sequence) tree, p);
        } else if (tree instanceof Yaml.Sequence.Entry) {
            return visitSequenceEntry((Yaml.Sequence.Entry) tree, p);
        } else if (tree instanceof Yaml.Scalar) {
            return visitScalar((Yaml.Scalar) tree, p);
        }
        return tree;
    }

    public Yaml.Documents visitDocuments(Yaml.Documents documents, P p) {
        return documents.withDocuments(ListUtils.map(documents.getDocuments(), document -> (Yaml.Document) visit(document, p)));
    }

    public Yaml.Document visitDocument(Yaml.Document document, P p) {
        return document.withBlock((Yaml.Block) visit(document.getBlock(), p));
    }

    public Yaml.Mapping visitMapping(Yaml.Mapping mapping, P p) {
        return mapping.withEntries(ListUtils.map(mapping.getEntries(), entry -> (Yaml.Mapping.Entry) visit(entry, p)));
    }

    public Yaml.Mapping.Entry visitMappingEntry(Yaml.Mapping.Entry entry, P p) {
        return entry.withKey((Yaml.Scalar) visit(entry.getKey(), p)).withValue((Yaml.Block) visit(entry.getValue(), p));
    }

    public Yaml.Sequence visitSequence(Yaml.Sequence sequence, P p) {
        return sequence.withEntries(ListUtils.map(sequence.getEntries(), entry -> (Yaml.Sequence.Entry) visit(entry, p)));
    }

    public Yaml.Sequence.Entry visitSequenceEntry(Yaml.Sequence.Entry entry, P p) {
        return entry.withBlock((Yaml.Block) visit(entry.getBlock(), p));
    }

    public Yaml.Scalar visitScalar(Yaml.Scalar scalar, P p) {
        return scalar;
    }
}
