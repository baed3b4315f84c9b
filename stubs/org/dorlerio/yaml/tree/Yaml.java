package org.dorlerio.yaml.tree;

import java.util.List;

import lombok.Value;
import lombok.With;

import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.yaml.snakeyaml.DumperOptions.ScalarStyle;

/**
 * Stand-in for the framework's YAML tree. Each node keeps the text before it (a collection also the
 * text that closes it), so that an unchanged file prints back byte for byte; {@code YamlParser}
 * builds it. A {@code with…} given the value the node has returns the same node.
 */
public interface Yaml extends Tree {

    void printTo(StringBuilder out);

    /** A collection's text: what opens it, its children, and what closes it. */
    static void print(StringBuilder out, String prefix, List<? extends Yaml> children, String end) {
        out.append(prefix);
        children.forEach(child -> child.printTo(out));
        out.append(end);
    }

    interface Block extends Yaml {
    }

    @Value
    @With
    class Documents implements Yaml, SourceFile {
        List<Document> documents;
        String end;

        @Override
        public void printTo(StringBuilder out) {
            print(out, "", documents, end);
        }

        @Override
        public String printAll() {
            StringBuilder out = new StringBuilder();
            printTo(out);
            return out.toString();
        }
    }

    @Value
    @With
    class Document implements Yaml {
        String prefix;
        Block block;
        String end;

        @Override
        public void printTo(StringBuilder out) {
            out.append(prefix);
            block.printTo(out);
            out.append(end);
        }
    }

    @Value
    @With
    class Mapping implements Block {
        String prefix;
        List<Entry> entries;
        String end;

        @Override
        public void printTo(StringBuilder out) {
            print(out, prefix, entries, end);
        }

        @Value
        @With
        public static class Entry implements Yaml {
            Scalar key;
            Block value;

            @Override
            public void printTo(StringBuilder out) {
                key.printTo(out);
                value.printTo(out);
            }
        }
    }

    /**
     * A block sequence or a flow one. Each entry's prefix holds its `- ` or `, `, and its suffix the
     * rest of its line, so a dropped entry takes them along.
     */
    @Value
    @With
    class Sequence implements Block {
        String prefix;
        List<Entry> entries;
        String end;

        @Override
        public void printTo(StringBuilder out) {
            print(out, prefix, entries, end);
        }

        @Value
        @With
        public static class Entry implements Yaml {
            Block block;
            /** The blanks and comment that end the entry's line in a block sequence. */
            String suffix;

            @Override
            public void printTo(StringBuilder out) {
                block.printTo(out);
                out.append(suffix);
            }
        }
    }

    /** The prefix ends with the anchor and tag as written; the text is the value as written. */
    @Value
    class Scalar implements Block {
        String prefix;
        Anchor anchor;
        Tag tag;
        ScalarStyle style;
        String value;
        String text;

        /** A new value is written in the scalar's own quoting. */
        public Scalar withValue(String value) {
            if (value.equals(this.value)) {
                return this;
            }
            String text = style == ScalarStyle.SINGLE_QUOTED ? "'" + value.replace("'", "''") + "'"
                    : style == ScalarStyle.DOUBLE_QUOTED ? '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'
                    : value;
            return new Scalar(prefix, anchor, tag, style, value, text);
        }

        @Override
        public void printTo(StringBuilder out) {
            out.append(prefix).append(text);
        }
    }

    @Value
    class Alias implements Block {
        String prefix;
        Anchor anchor;

        @Override
        public void printTo(StringBuilder out) {
            out.append(prefix).append('*').append(anchor.getKey());
        }
    }

    @Value
    class Anchor {
        String key;
    }

    @Value
    class Tag {
        String name;
    }
}
