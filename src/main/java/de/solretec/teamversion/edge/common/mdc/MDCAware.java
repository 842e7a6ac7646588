/*
 * Runtime-retained marker for methods and types; MDCAwareAspect advises code within types that
 * carry it.
 */
package de.solretec.teamversion.edge.common.mdc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MDCAware {

}
