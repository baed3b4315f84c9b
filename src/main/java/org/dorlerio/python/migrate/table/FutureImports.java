/*
 * Holds a data table, tied to a recipe, whose rows each pair a source file path with a feature
 * name imported from `__future__`.
 */
package org.dorlerio.python.migrate.table;

import lombok.Value;

import org.dorlerio.Column;
import org.dorlerio.DataTable;
import org.dorlerio.Recipe;

/**
 * Tracks {@code from __future__ import X} statements in each source file.
 */
public class FutureImports extends DataTable<FutureImports.Row> {

    /**
     * Passes the owning recipe to DataTable along with the table's display name and description.
     */
    public FutureImports(Recipe recipe) {
        super(recipe,
                "Future imports",
                "Shows which `__future__` features are imported in each source file.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source file",
                description = "The source file that contains the `__future__` import.")
        String sourcePath;

        @Column(displayName = "Import name",
                description = "The feature imported from `__future__` (e.g. `print_function`, `annotations`).")
        String importName;
    }
}
