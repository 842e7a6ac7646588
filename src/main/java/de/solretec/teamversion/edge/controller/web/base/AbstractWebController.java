/*
 * Shared base for web controllers that serves bundled static assets from the classpath under
 * static/. Each mapped getter passes a fixed directory prefix plus the requested file name to
 * loadResource, with a content type that resolveContentType picks from the file extension.
 * loadResource rejects paths that normalise to a location outside static/. Outside the development
 * profile it answers from an in-memory cache held by each instance; otherwise, or on a cache miss,
 * it reads the classpath resource, caches its bytes and returns them. The class has no controller
 * annotation itself, so its routes are exposed through subclasses such as IndexController.
 */
package de.solretec.teamversion.edge.controller.web.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.server.ResponseStatusException;

public abstract class AbstractWebController {

    private final static Logger log = LoggerFactory.getLogger(AbstractWebController.class);

    /**
     * Keyed by the raw path string, before cleaning. Entries are never evicted, so each distinct
     * asset stays in memory for the controller's lifetime; ConcurrentHashMap lets concurrent
     * requests read and fill it.
     */
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    @Autowired
    private Environment environment;

    @RequestMapping(value = "/v2/plugins/jquery/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getJqueryJsFile(@PathVariable("file") String name) {
        // StringUtils.cleanPath in loadResource turns these backslash separators into forward
        // slashes, so this prefix becomes static/v2/plugins/jquery/.
        return loadResource(".\\static\\v2\\plugins\\jquery\\" + name, resolveContentType(name));
    }

    @RequestMapping(value = "/v2/plugins/bootstrap/js/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getBootstrapJsFile(@PathVariable("file") String name) {
        return loadResource(".\\static\\v2\\plugins\\bootstrap\\js\\" + name, resolveContentType(name));
    }

    @RequestMapping(value = "/v2/dist/js/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getAdminLteJsFile(@PathVariable("file") String name) {
        return loadResource(".\\static\\v2\\dist\\js\\" + name, resolveContentType(name));
    }

    @RequestMapping(value = "/v2/js/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getJsFile(@PathVariable("file") String name) {
        return loadResource(".\\static\\v2\\js\\" + name, resolveContentType(name));
    }

    @RequestMapping(value = "/v2/plugins/font-awesome/css/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getFontAwesomeCssFile(@PathVariable("file") String name) {
        return loadResource(".\\static\\v2\\plugins\\font-awesome\\css\\" + name, resolveContentType(name));
    }

    @RequestMapping(value = "/v2/plugins/jquery/plugins/overlayscrollbars/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getOverlayScrollbarsCssFile(@PathVariable("file") String name) {
        return loadResource(".\\static\\v2\\plugins\\jquery\\plugins\\overlayscrollbars\\" + name, resolveContentType(name));
    }

    @RequestMapping(value = "/v2/css/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getCssFile(@PathVariable("file") String name) {
        return loadResource(".\\static\\v2\\css\\" + name, resolveContentType(name));
    }

    @RequestMapping(value = "/v2/dist/img/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getDistImgFile(@PathVariable("file") String name) {
        return loadResource(".\\static\\v2\\dist\\img\\" + name, resolveContentType(name));
    }

    @RequestMapping(value = "/img/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getImgFile(@PathVariable("file") String name) {
        return loadResource(".\\static\\img\\" + name, resolveContentType(name));
    }

    @RequestMapping(value = "/fonts/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getFontFile(@PathVariable("file") String name) {
        return loadResource(".\\static\\fonts\\" + name, resolveContentType(name));
    }

    @RequestMapping(value = "/v2/plugins/font-awesome/webfonts/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getFontAwesomeFontFile(@PathVariable("file") String name) {
        return loadResource(".\\static\\v2\\plugins\\font-awesome\\webfonts\\" + name, resolveContentType(name));
    }

    @RequestMapping(value = "/{file}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getRootFile(@PathVariable("file") String name) {
        // Handles single-segment paths at the root, such as /favicon.ico; the literal mappings /
        // and /error in IndexController take precedence over this pattern.
        return loadResource(".\\static\\" + name, resolveContentType(name));
    }

    private ResponseEntity<byte[]> loadResource(String path, String contentType) {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add(HttpHeaders.CONTENT_TYPE, contentType);
        // Only the first active profile is consulted; none counts as "development", as in WebMvcConfig.
        String[] activeProfiles = environment.getActiveProfiles();
        String activeProfile = activeProfiles.length > 0 ? activeProfiles[0] : "development";
        // cleanPath converts backslashes, drops the leading ./ and resolves .. segments. Example:
        // a name of ../application.yml gives ./static/../application.yml, which cleans to
        // application.yml and is rejected with 404.
        if (!StringUtils.cleanPath(path).startsWith("static/")) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "The requested resource '" + path + "' does not exist'");
        }

        // In development every request rereads the classpath, so edited assets show up at once.
        // The read still fills the cache, and other profiles then serve from the cache without
        // touching the classpath again.
        if (!"development".equals(activeProfile) && hasCachedContent(path)) {
            return new ResponseEntity<>(getCachedContent(path), responseHeaders, HttpStatus.OK);
        } else {
            Resource resource = new ClassPathResource(path);

            if (resource.exists()) {
                try (InputStream inputStream = resource.getInputStream()) {
                    // The whole file is read into memory, because both the response body and the
                    // cache need the complete byte array.
                    byte[] content = inputStream.readAllBytes();
                    putCache(path, content);
                    return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
                } catch (IOException e) {
                    throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
                }
            } else {
                // A missing resource yields 404, while a read failure yields 500.
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "The requested resource '" + path + "' does not exist'");
            }
        }
    }

    /**
     * Returns null for an absent path; loadResource only calls it after hasCachedContent has
     * confirmed the key.
     */
    private byte[] getCachedContent(String path) {
        return this.cache.get(path);
    }

    private boolean hasCachedContent(String path) {
        return this.cache.containsKey(path);
    }

    private void putCache(String path, byte[] content) {
        this.cache.put(path, content);
    }

    private String resolveContentType(String fileName) {
        // getFilenameExtension returns null when the name has no dot. Optional turns that, and a
        // null name, into an empty string, which falls to the default case.
        String extension = Optional.ofNullable(fileName).map(StringUtils::getFilenameExtension).orElse("");
        // Matching is case-sensitive: logo.png maps to image/png, but logo.PNG falls to
        // application/octet-stream. Only the last extension counts, so app.min.js gives
        // application/javascript.
        return switch (extension) {
            case "js" -> "application/javascript";
            case "css" -> "text/css";
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "bmp" -> "image/bmp";
            case "svg" -> "image/svg+xml";
            case "ico" -> "image/x-icon";
            default -> MediaType.APPLICATION_OCTET_STREAM_VALUE;
        };
    }
}
