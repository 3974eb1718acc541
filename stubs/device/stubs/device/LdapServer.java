/*
 * Stand-in for the LDAP-type personalization server (stubs/, see README), which is not here: HTTP
 * on this machine's port 80, the API that LdapClient calls. Users and passwords are given by the
 * run; each user's record of a package is kept in memory with an ETag.
 */
package stubs.device;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LdapServer extends StubServer {
    private static final Pattern RECORD = Pattern.compile("/personalization/users/([^/]+)/apps/([^/]+)");
    /** The tag of a record that does not exist. */
    private static final String NO_RECORD = new UUID(0L, 0L).toString();

    /** user to password */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    /** "user/app" to the record */
    public final Map<String, String> records = new ConcurrentHashMap<>();
    private final Map<String, String> mTags = new ConcurrentHashMap<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();

    public LdapServer() {
        super(80, false);
    }

    @Override
    protected void serve(HttpExchange exchange, String method, String path, String query, String body)
            throws IOException {
        Matcher record = RECORD.matcher(path);
        if ("GET".equals(method) && "/personalization/support".equals(path)) {
            reply(exchange, 200, "{\"server\":\"personalization\"}");
        } else if (record.matches() || "/personalization/logs".equals(path)) {
            String user = authenticatedUser(exchange);
            if (user == null || (record.matches() && !user.equals(record.group(1)))) {
                reply(exchange, 401, error("error.authentication_failed"));
            } else if (!record.matches()) {
                logs.add(body);
                reply(exchange, 200, "{}");
            } else {
                serveRecord(exchange, method, record.group(1) + "/" + record.group(2), body);
            }
        } else {
            reply(exchange, 404, "");
        }
    }

    private synchronized void serveRecord(HttpExchange exchange, String method, String key, String body)
            throws IOException {
        String tag = mTags.getOrDefault(key, NO_RECORD);
        if ("GET".equals(method)) {
            if (records.containsKey(key)) {
                exchange.getResponseHeaders().set("ETag", tag);
                reply(exchange, 200, records.get(key));
            } else {
                reply(exchange, 404, "");
            }
        } else if (!tag.equals(exchange.getRequestHeaders().getFirst("If-Match"))) {
            reply(exchange, 412, error("error.precondition_failed"));
        } else if ("PUT".equals(method)) {
            String newTag = UUID.randomUUID().toString();
            records.put(key, body);
            mTags.put(key, newTag);
            exchange.getResponseHeaders().set("ETag", newTag);
            reply(exchange, 200, body);
        } else if ("DELETE".equals(method)) {
            records.remove(key);
            mTags.remove(key);
            reply(exchange, 204, "");
        } else {
            reply(exchange, 405, "");
        }
    }

    /** The user of a Basic authorization whose password is right, or null. */
    private String authenticatedUser(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.decode(authorization.substring(6), Base64.NO_WRAP), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        String user = credentials.substring(0, Math.max(colon, 0));
        return colon > 0 && credentials.substring(colon + 1).equals(users.get(user)) ? user : null;
    }
}
