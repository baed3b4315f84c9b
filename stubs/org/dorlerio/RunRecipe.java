package org.dorlerio;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dorlerio.docker.tree.Dockerfile;
import org.dorlerio.yaml.YamlParser;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Stand-in for the host that runs a recipe, and the start of this project:
 * {@code RunRecipe <recipe class> <version> <file or folder>...} makes the recipe, runs its
 * visitor on each file that a parser reads, writes each changed file back and prints its path,
 * then prints each data table that got rows.
 */
public class RunRecipe {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: RunRecipe <recipe class> <version> <file or folder>...");
            System.exit(2);
        }
        ExecutionContext ctx = new ExecutionContext();
        try {
            Recipe recipe = (Recipe) Class.forName(args[0]).getConstructor(String.class).newInstance(args[1]);
            // A refused option stops the run before any file is read.
            recipe.getVisitor();
            for (int i = 2; i < args.length; i++) {
                for (Path file : files(Paths.get(args[i]))) {
                    if (run(recipe, ctx, file)) {
                        System.out.println(file);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            System.err.println("Unknown recipe class: " + args[0]);
            System.exit(1);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        System.out.print(report(ctx));
    }

    private static List<Path> files(Path path) throws IOException {
        try (Stream<Path> walk = Files.walk(path)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** Runs the recipe on the file when a parser reads it, and writes it back when it changed. */
    private static boolean run(Recipe recipe, ExecutionContext ctx, Path file) throws IOException {
        SourceFile before = parse(file);
        if (before == null) {
            return false;
        }
        Tree after = recipe.getVisitor().visit(before, ctx);
        if (after == before) {
            return false;
        }
        Files.writeString(file, ((SourceFile) after).printAll());
        return true;
    }

    /** A YAML file or a Dockerfile, by its name; null for any other file. */
    private static SourceFile parse(Path file) throws IOException {
        String name = file.getFileName().toString();
        if (name.endsWith(".yaml") || name.endsWith(".yml")) {
            try {
                return YamlParser.parse(Files.readString(file));
            } catch (YAMLException e) {
                System.err.println("Skipped " + file + ": " + e.getMessage());
                return null;
            }
        }
        if (name.equals("Dockerfile") || name.startsWith("Dockerfile.") || name.endsWith(".dockerfile")) {
            return Dockerfile.parse(Files.readString(file));
        }
        return null;
    }

    /** Each data table that got rows: its name, a line of its column names, then a line a row. */
    public static String report(ExecutionContext ctx) throws IllegalAccessException {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, List<Object>> table : ctx.getDataTables().entrySet()) {
            List<Field> columns = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Field field : table.getValue().get(0).getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    columns.add(field);
                    names.add(csv(field.getAnnotation(Column.class).displayName()));
                }
            }
            out.append(table.getKey()).append('\n').append(String.join(",", names)).append('\n');
            for (Object row : table.getValue()) {
                List<String> values = new ArrayList<>();
                for (Field column : columns) {
                    values.add(csv(String.valueOf(column.get(row))));
                }
                out.append(String.join(",", values)).append('\n');
            }
        }
        return out.toString();
    }

    private static String csv(String value) {
        return value.contains(",") || value.contains("\"") || value.contains("\n")
                ? '"' + value.replace("\"", "\"\"") + '"'
                : value;
    }
}
