/*
 * Runtime-retained annotation for types that holds a list of strings, empty by default, readable
 * through reflection.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreOnSerializeToDb {
  String[] value() default {};
}
