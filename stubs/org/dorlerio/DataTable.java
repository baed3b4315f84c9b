package org.dorlerio;

import java.util.ArrayList;

/**
 * Stand-in for the framework's data table: a recipe fills it with rows during a run, and
 * {@link RunRecipe} prints it afterwards. The columns are the row's {@link Column} fields.
 */
public class DataTable<Row> {

    private final String displayName;

    public DataTable(Recipe recipe, String displayName, String description) {
        this.displayName = displayName;
    }

    public void insertRow(ExecutionContext ctx, Row row) {
        ctx.getDataTables().computeIfAbsent(displayName, name -> new ArrayList<>()).add(row);
    }
}
