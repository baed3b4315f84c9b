/**
 * Applies JSpecify null-marking and NonNullFields to every type in this package.
 */
@NullMarked
@NonNullFields
package org.dorlerio.python.migrate.table;

import org.jspecify.annotations.NullMarked;
import org.dorlerio.internal.lang.NonNullFields;
