/*
 * Static helpers shared across the application: one Jackson mapper with Java time support, lazily
 * cached application properties that JVM system properties override, a Base64 device fingerprint
 * built from OS details plus a random hex id, and a request URI with its size suffix removed.
 * Property lookup first checks system properties, then loads "application.properties" once and
 * merges in a profile-specific file on top of it.
 */
package de.solretec.teamversion.edge.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Base64Utils;

public final class Utils
{
    /**
     * Created once in the static block and handed out to every caller, so registering modules on
     * the returned mapper affects all users.
     */
    private static final ObjectMapper objectMapper;
    private static volatile Properties appProperties;

    static {
        objectMapper = new ObjectMapper()
               .registerModule(new JavaTimeModule());
    }

    public static ObjectMapper getObjectMapper()
    {
        return objectMapper;
    }

    public static String getAppProperty(String key)
    {
        // Checked on every call, before the cache, so a system property set after the files were
        // loaded still wins.
        if (System.getProperties().containsKey(key)) {
            return System.getProperty(key);
        }

        // Concurrent first calls may each load the files; the volatile field keeps whichever
        // assignment lands last.
        Properties properties = appProperties;
        if (properties == null) {
            properties = loadAppProperties();
            appProperties = properties;
        }
        return properties.getProperty(key);
    }

    private static Properties loadAppProperties()
    {
        // Create a Properties object to hold the loaded properties
        Properties properties = new Properties();

        // Load the "application.properties" file into the "properties" object
        loadPropertiesFromFile(properties, "application.properties");

        // Load any profile-specific properties (except for "production"), with the profile taken from the "spring.profiles.active" system property or application property
        String activeProfilePropKey = "spring.profiles.active";
        // The profile comes from a system property if one is set, otherwise from
        // application.properties itself.
        String activeProfile = System.getProperties().containsKey(activeProfilePropKey)
                ? System.getProperty(activeProfilePropKey)
                : properties.getProperty(activeProfilePropKey);
        if (activeProfile != null && !activeProfile.equals("production")) {
            // Loaded into the same Properties object, so keys in the profile file replace those
            // from the base file.
            loadPropertiesFromFile(properties, String.format("application-%s.properties", activeProfile));
        }

        // Return the "properties" object, which now contains all of the loaded properties
        return properties;
    }

    private static void loadPropertiesFromFile(Properties properties, String fileName)
    {
        // Try to load the properties from the specified file
        try (InputStream input = Utils.class.getClassLoader().getResourceAsStream(fileName)) {
            // A missing resource only prints a message; properties loaded so far stay in place.
            if (input == null) {
                System.out.println("Unable to find properties " + fileName);
                return;
            }
            // Load the properties from the file into the "properties" object
            properties.load(input);
        } catch (Exception e) {
            System.out.println("Unable to load properties from " + fileName + ": " + e.getMessage());
        }
    }

    public static String generateDeviceFingerprint()
    {
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osArch = System.getProperty("os.arch");
        String osUserName = System.getProperty("user.name");
        // The random part makes each call return a different fingerprint for the same machine.
        String rndId = Utils.getUniqueId();

        // Yields "<os.name>::<os.version>::<os.arch>::<user.name>::<id>"; a missing system
        // property appears as "null".
        String template = String.join(
                "::",
                Arrays.asList(osName, osVersion, osArch, osUserName, rndId)
        );

        return Base64Utils.encodeToString(template.getBytes(StandardCharsets.UTF_8));
    }

    public static String getRequestUrlWithoutSizePathVariable(HttpServletRequest request)
    {
        // Example: "/files/7/thumbnail/" loses its trailing slash, then "thumbnail", giving
        // "/files/7/"; suffixes are removed as plain text, not as path segments.
        return Optional.of(request.getRequestURI())
                .map(str -> StringUtils.stripEnd(str, "/"))
                .map(str -> StringUtils.removeEnd(str, "thumbnail"))
                .map(str -> StringUtils.removeEnd(str, "compressed"))
                .map(str -> StringUtils.removeEnd(str, "full"))
                .get();
    }

    public static String getUniqueId()
    {
        // 13 characters drawn from 16 hex digits give 52 random bits.
        int length = 13;
        String chars = "0123456789abcdef";
        return RandomStringUtils.random(length, chars);
    }

    /**
     * This is a utility class and cannot be instantiated
     */
    private Utils()
    {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
