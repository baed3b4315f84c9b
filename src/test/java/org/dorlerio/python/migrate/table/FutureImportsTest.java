/*
 * Checks that rows inserted into the FutureImports table appear in RunRecipe's report as CSV,
 * under the table's name and its column names.
 */
package org.dorlerio.python.migrate.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dorlerio.ExecutionContext;
import org.dorlerio.RunRecipe;
import org.dorlerio.python.migrate.UpgradePythonDockerImage;
import org.junit.jupiter.api.Test;

class FutureImportsTest {

    @Test
    void rowsShowInTheRunsReport() throws Exception {
        ExecutionContext ctx = new ExecutionContext();
        FutureImports table = new FutureImports(new UpgradePythonDockerImage("3.12"));
        table.insertRow(ctx, new FutureImports.Row("src/a.py", "annotations"));
        // The comma in this path makes csv() quote the value, as the expected last line shows.
        table.insertRow(ctx, new FutureImports.Row("src/b,c.py", "division"));

        assertEquals("Future imports\nSource file,Import name\nsrc/a.py,annotations\n\"src/b,c.py\",division\n",
                RunRecipe.report(ctx));
    }
}
