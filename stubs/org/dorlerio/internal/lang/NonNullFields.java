package org.dorlerio.internal.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the framework's package annotation: the fields in the package are non-null.
 */
@Target(ElementType.PACKAGE)
public @interface NonNullFields {
}
