package org.dorlerio.yaml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorlerio.yaml.tree.Yaml;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.events.AliasEvent;
import org.yaml.snakeyaml.events.CollectionEndEvent;
import org.yaml.snakeyaml.events.DocumentStartEvent;
import org.yaml.snakeyaml.events.Event;
import org.yaml.snakeyaml.events.ScalarEvent;
import org.yaml.snakeyaml.events.SequenceStartEvent;

/**
 * Stand-in for the framework's YAML parser: builds the {@link Yaml} tree from SnakeYAML's event
 * stream, whose marks give each event's place in the text. The text between two events goes to
 * the node after it, so printing the tree gives the text back.
 */
public class YamlParser {

    /** The anchor and tag in front of a scalar's value. */
    private static final Pattern PROPERTIES = Pattern.compile("(?:[&!]\\S*\\s*)*");

    /** The text by code points, as the marks count them. */
    private final int[] text;
    private final Iterator<Event> events;
    private int done;

    private YamlParser(String text) {
        this.text = text.codePoints().toArray();
        this.events = new org.yaml.snakeyaml.Yaml().parse(new StringReader(text)).iterator();
    }

    public static Yaml.Documents parse(String text) {
        return new YamlParser(text).documents();
    }

    private Yaml.Documents documents() {
        List<Yaml.Document> documents = new ArrayList<>();
        while (events.hasNext()) {
            Event event = events.next();
            if (event instanceof DocumentStartEvent) {
                String prefix = upTo(event.getEndMark());
                Yaml.Block block = block(events.next());
                documents.add(new Yaml.Document(prefix, block, upTo(events.next().getEndMark())));
            }
        }
        return new Yaml.Documents(documents, new String(text, done, text.length - done));
    }

    private Yaml.Block block(Event event) {
        String prefix = upTo(event.getStartMark());
        if (event instanceof ScalarEvent) {
            ScalarEvent scalar = (ScalarEvent) event;
            String node = upTo(event.getEndMark());
            Matcher properties = PROPERTIES.matcher(node);
            properties.lookingAt();
            return new Yaml.Scalar(prefix + node.substring(0, properties.end()),
                    scalar.getAnchor() == null ? null : new Yaml.Anchor(scalar.getAnchor()),
                    scalar.getTag() == null ? null : new Yaml.Tag(scalar.getTag()),
                    scalar.getScalarStyle(), scalar.getValue(), node.substring(properties.end()));
        }
        if (event instanceof AliasEvent) {
            upTo(event.getEndMark());
            return new Yaml.Alias(prefix, new Yaml.Anchor(((AliasEvent) event).getAnchor()));
        }
        // A sequence or a mapping; the prefix takes its opening text, such as an anchor or `[`.
        prefix += upTo(event.getEndMark());
        if (event instanceof SequenceStartEvent) {
            List<Yaml.Sequence.Entry> entries = new ArrayList<>();
            Event next = events.next();
            for (; !(next instanceof CollectionEndEvent); next = events.next()) {
                entries.add(new Yaml.Sequence.Entry(block(next), restOfLine()));
            }
            return new Yaml.Sequence(prefix, entries, upTo(next.getEndMark()));
        }
        List<Yaml.Mapping.Entry> entries = new ArrayList<>();
        Event next = events.next();
        for (; !(next instanceof CollectionEndEvent); next = events.next()) {
            Yaml.Block key = block(next);
            if (!(key instanceof Yaml.Scalar)) {
                throw new YAMLException("Only scalar mapping keys are read: " + next.getStartMark());
            }
            entries.add(new Yaml.Mapping.Entry((Yaml.Scalar) key, block(events.next())));
        }
        return new Yaml.Mapping(prefix, entries, upTo(next.getEndMark()));
    }

    /** The blanks and comment after the last event when they end its line, else nothing. */
    private String restOfLine() {
        int end = done;
        while (end < text.length && (text[end] == ' ' || text[end] == '\t')) {
            end++;
        }
        if (end < text.length && text[end] == '#') {
            while (end < text.length && text[end] != '\n') {
                end++;
            }
        }
        return end == text.length || text[end] == '\n' ? upTo(end) : "";
    }

    /** The text from the end of the last event to the mark. */
    private String upTo(Mark mark) {
        return upTo(mark.getIndex());
    }

    private String upTo(int index) {
        int to = Math.max(done, index);
        String between = new String(text, done, to - done);
        done = to;
        return between;
    }
}
