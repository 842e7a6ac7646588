/*
 * Runtime-retained marker for controller methods or classes that need an authenticated caller,
 * optionally naming one permission that must be held or a set where any one suffices.
 */
package de.solretec.teamversion.edge.common.interceptor;

import de.solretec.teamversion.edge.data.model.Permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Authenticated {

    Permission permission() default Permission.NO_PERMISSION;

    Permission[] anyPermission() default Permission.NO_PERMISSION;

}
