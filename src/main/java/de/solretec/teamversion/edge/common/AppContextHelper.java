/*
 * Static lookup that simply delegates to ApplicationContextProvider, so it also returns null
 * before Spring has set the context.
 */
package de.solretec.teamversion.edge.common;

/**
 * Bean lookup for classes Spring does not build, such as validators and XML helpers. It reads the
 * context that {@link ApplicationContextProvider} keeps.
 */
public final class AppContextHelper {

    private AppContextHelper() {
    }

    public static <T> T getBean(Class<T> type) {
        return ApplicationContextProvider.getBean(type);
    }
}
