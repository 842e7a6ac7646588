/*
 * Runtime-retained marker on controller methods or classes whose requests must come from an
 * Electron client.
 */
package de.solretec.teamversion.edge.common.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface UserAgentRestricted {

}
