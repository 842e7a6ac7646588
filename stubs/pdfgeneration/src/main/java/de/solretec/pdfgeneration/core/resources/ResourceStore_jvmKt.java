// Stand-in for the maker's report library, written for this project from its caller ReportResourceService.
package de.solretec.pdfgeneration.core.resources;

/**
 * Holds the store the report generator reads from, per thread, so that concurrent reports don't mix.
 */
public final class ResourceStore_jvmKt {
    private static final ThreadLocal<ResourceStore> ACTIVE = new ThreadLocal<>();

    private ResourceStore_jvmKt() {
    }

    public static void setActiveResourceStore(ResourceStore store) {
        ACTIVE.set(store);
    }

    public static ResourceStore getActiveResourceStore() {
        return ACTIVE.get();
    }
}
