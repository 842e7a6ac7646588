/*
 * Stand-in server for the remote API, the Sync Gateway and Pusher, written for this project: one request
 * as the routes read it (path, query, headers, JSON, form and multipart bodies).
 */
package de.solretec.teamversion.stubs.cloudserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Req {

    final String method;
    final String path;
    final Map<String, String> query;
    final HttpExchange exchange;
    final byte[] body;
    private Map<String, Part> parts;

    /** One multipart part: its headers' content type and file name, and its bytes. */
    record Part(String contentType, String fileName, byte[] bytes) {
        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    Req(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        String p = exchange.getRequestURI().getPath();
        this.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        this.query = parseForm(exchange.getRequestURI().getRawQuery());
        this.body = exchange.getRequestBody().readAllBytes();
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The path's groups when method and path match the pattern, else null. */
    String[] match(String method, String regex) {
        if (!this.method.equals(method)) {
            return null;
        }
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) {
            groups[i] = m.group(i);
        }
        return groups;
    }

    boolean isMultipart() {
        String type = header("Content-Type");
        return type != null && type.toLowerCase().startsWith("multipart/");
    }

    boolean isForm() {
        String type = header("Content-Type");
        return type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded");
    }

    /** The JSON body (an empty object when there is none). */
    JsonNode json() throws IOException {
        return body.length == 0 ? CloudServer.JSON.createObjectNode() : CloudServer.JSON.readTree(body);
    }

    /**
     * The body as an object whatever its encoding: JSON, form fields or multipart text parts, plus the query
     * parameters that the body does not name (pass-throughs send form fields as the query string).
     */
    ObjectNode fields() throws IOException {
        ObjectNode o = bodyFields();
        query.forEach((name, value) -> {
            if (!o.has(name) && !name.equals("access_token")) {
                o.put(name, value);
            }
        });
        return o;
    }

    private ObjectNode bodyFields() throws IOException {
        ObjectNode o = CloudServer.JSON.createObjectNode();
        if (isMultipart()) {
            parts().forEach((name, part) -> {
                if (part.fileName() == null) {
                    o.put(name, part.text());
                } else {
                    o.put(name, part.fileName());
                }
            });
        } else if (isForm()) {
            parseForm(new String(body, StandardCharsets.UTF_8)).forEach(o::put);
        } else {
            JsonNode node = json();
            if (node.isObject()) {
                return (ObjectNode) node;
            }
            o.set("body", node);
        }
        return o;
    }

    /** The multipart parts by name. */
    Map<String, Part> parts() {
        if (parts != null) {
            return parts;
        }
        parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(header("Content-Type"));
        if (!b.find()) {
            throw new IllegalArgumentException("multipart body without boundary");
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2); // CRLF before the delimiter
            String name = attribute(head, "name");
            Matcher type = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(head);
            parts.put(name, new Part(type.find() ? type.group(1).trim() : null, attribute(head, "filename"), content));
            pos = next;
        }
        return parts;
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("(?i);\\s*" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
