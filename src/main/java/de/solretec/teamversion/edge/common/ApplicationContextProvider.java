/*
 * Stores the Spring context in a static field, which Spring fills by calling setApplicationContext
 * when it builds this component. The static methods then read that field from code that Spring
 * does not manage.
 */
package de.solretec.teamversion.edge.common;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the Spring context for code that is not built by Spring. Logging calls it before the
 * context exists, so it answers null then instead of throwing.
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    /**
     * Static and shared by every caller; it stays null until Spring has built this bean.
     */
    protected static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        ApplicationContextProvider.context = applicationContext;
    }

    public static boolean isContextAvailable() {
        return context != null;
    }

    /**
     * @return the bean of the given type, or null while there is no context
     */
    public static <T> T getBean(Class<T> type) {
        // A missing context gives null, but context.getBean throws when there is no bean of the
        // type, or more than one.
        return context != null ? context.getBean(type) : null;
    }
}
