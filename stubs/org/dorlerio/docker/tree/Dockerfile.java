package org.dorlerio.docker.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;
import lombok.With;

import org.dorlerio.SourceFile;
import org.dorlerio.Tree;

/**
 * Stand-in for the framework's Dockerfile tree: the file as text, with its image references as
 * {@link Image} nodes between the plain parts: the image of each {@code FROM}, and the value of
 * {@code --from=} on {@code COPY} and {@code ADD} unless it names an earlier build stage.
 */
@Value
@With
public class Dockerfile implements SourceFile {

    private static final Pattern INSTRUCTION = Pattern.compile("^[ \\t]*(FROM|COPY|ADD)[ \\t]+(.*)$",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern WORD = Pattern.compile("\\S+");
    private static final String FROM_FLAG = "--from=";

    /** Strings and {@link Image}s, in the order of the file. */
    List<Object> parts;

    public static Dockerfile parse(String text) {
        List<Object> parts = new ArrayList<>();
        Set<String> stages = new HashSet<>();
        int done = 0;
        Matcher instruction = INSTRUCTION.matcher(text);
        while (instruction.find()) {
            boolean from = "FROM".equalsIgnoreCase(instruction.group(1));
            Matcher word = WORD.matcher(text).region(instruction.start(2), instruction.end(2));
            int start = -1;
            int end = -1;
            String previous = "";
            while (word.find()) {
                String value = word.group();
                if (from && start < 0 && !value.startsWith("--")) {
                    start = word.start();
                    end = word.end();
                } else if (from && "AS".equalsIgnoreCase(previous)) {
                    stages.add(value.toLowerCase());
                } else if (!from && value.toLowerCase().startsWith(FROM_FLAG)) {
                    // A build stage, by name or by number, is no image.
                    String source = value.substring(FROM_FLAG.length()).toLowerCase();
                    if (!stages.contains(source) && !source.matches("\\d+")) {
                        start = word.start() + FROM_FLAG.length();
                        end = word.end();
                    }
                }
                previous = value;
            }
            if (start >= 0) {
                parts.add(text.substring(done, start));
                parts.add(new Image(text.substring(start, end)));
                done = end;
            }
        }
        parts.add(text.substring(done));
        return new Dockerfile(parts);
    }

    @Override
    public String printAll() {
        StringBuilder out = new StringBuilder();
        parts.forEach(part -> out.append(part instanceof Image ? ((Image) part).getText() : part));
        return out.toString();
    }

    /** An image reference as written: {@code [registry[:port]/]name[:tag][@digest]}. */
    @Value
    @With
    public static class Image implements Tree {
        String text;
    }
}
