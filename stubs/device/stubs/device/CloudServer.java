/*
 * Stand-in for the cloud server (stubs/, see README), which is not here: HTTPS on this machine's
 * port 443, the paths that CloudClient calls, over an in-memory store.
 */
package stubs.device;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer extends StubServer {
    private static final Pattern KEYS = Pattern.compile("/dam/tenants/([^/]+)/keys/([^/]+)/([^/]+)");

    private final Gson mGson = new Gson();
    /** tenant id to tenant password */
    public final Map<String, String> tenants = new ConcurrentHashMap<>();
    /** "tenant/user/app" to the record */
    public final Map<String, String> records = new ConcurrentHashMap<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    private int mLastTenant = 0;

    public CloudServer() {
        super(443, true);
    }

    @Override
    protected void serve(HttpExchange exchange, String method, String path, String query, String body)
            throws IOException {
        Matcher keys = KEYS.matcher(path);
        if ("POST".equals(method) && "/aut/service/register".equals(path)) {
            JsonObject tenant = mGson.fromJson(body, JsonObject.class).getAsJsonObject("tenant");
            if (tenant == null || !tenant.has("password")) {
                reply(exchange, 400, error("error.key_absent"));
                return;
            }
            String id;
            synchronized (this) {
                id = "tenant" + (++mLastTenant);
            }
            tenants.put(id, tenant.get("password").getAsString());
            reply(exchange, 200, "{\"tenant\":{\"tenantId\":\"" + id + "\"}}");
        } else if ("POST".equals(method) && "/aut/login/user".equals(path)) {
            JsonObject auth = mGson.fromJson(body, JsonObject.class);
            String id = auth.has("tenantId") ? auth.get("tenantId").getAsString() : null;
            String password = auth.has("password") ? auth.get("password").getAsString() : null;
            if (id != null && password != null && password.equals(tenants.get(id))) {
                reply(exchange, 200, "{}");
            } else {
                reply(exchange, 401, error("error.login_failed"));
            }
        } else if (keys.matches()) {
            String key = keys.group(1) + "/" + keys.group(2) + "/" + keys.group(3);
            if ("GET".equals(method)) {
                String record = records.get(key);
                reply(exchange, record == null ? 404 : 200, record == null ? "" : record);
            } else if ("PUT".equals(method)) {
                records.put(key, body);
                reply(exchange, 200, body);
            } else if ("DELETE".equals(method)) {
                reply(exchange, records.remove(key) == null ? 404 : 204, "");
            } else {
                reply(exchange, 405, "");
            }
        } else if ("PUT".equals(method) && "/trial/lom/logs".equals(path)) {
            logs.add(body);
            reply(exchange, 200, "{}");
        } else {
            reply(exchange, 404, "");
        }
    }
}
