// Stand-in for the maker's report library, written for this project from its caller ReportResourceService.
package de.solretec.pdfgeneration.core.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files a report may embed, each under a key ("<attachment id>.<extension>") with its path and content type.
 */
public class ResourceStore {
    private final Map<String, String[]> entries = new LinkedHashMap<>();

    public synchronized void putSync(String key, String path, String contentType) {
        entries.put(key, new String[] {path, contentType});
    }

    /**
     * Whether the key is known and its file is there.
     */
    public synchronized boolean exists(String key) {
        String[] entry = entries.get(key);
        return entry != null && entry[0] != null && Files.isRegularFile(Path.of(entry[0]));
    }

    /**
     * The file's bytes, or null when the key is unknown or the file is missing or unreadable.
     */
    public synchronized byte[] read(String key) {
        if (!exists(key)) {
            return null;
        }
        try {
            return Files.readAllBytes(Path.of(entries.get(key)[0]));
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized Manifest manifest() {
        Map<String, String> types = new LinkedHashMap<>();
        entries.forEach((key, entry) -> types.put(key, entry[1]));
        return new Manifest(types);
    }

    /**
     * The keys of the store with their content types.
     */
    public static class Manifest {
        private static final ObjectMapper MAPPER = new ObjectMapper();
        private final Map<String, String> resources;

        Manifest(Map<String, String> resources) {
            this.resources = resources;
        }

        public String toJson() {
            try {
                return MAPPER.writeValueAsString(Map.of("resources", resources));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
