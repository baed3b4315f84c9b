package org.dorlerio;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Stand-in for the framework's execution context: what a run hands every visitor. It keeps the
 * rows of the data tables, by the table's display name, in the order they came.
 */
@Getter
public class ExecutionContext {

    private final Map<String, List<Object>> dataTables = new LinkedHashMap<>();
}
