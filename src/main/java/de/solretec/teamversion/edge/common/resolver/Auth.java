/*
 * Marks a handler method parameter that AuthArgumentResolver fills with the authenticated
 * Identity.
 */
package de.solretec.teamversion.edge.common.resolver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Auth {

}
