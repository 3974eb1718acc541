/*
 * Stand-in for the device's web API gateway (stubs/, see README), which is not here: HTTPS on this
 * machine's port 54443, reached as gw.machine.address through the JVM's hosts file. It serves the
 * address book that the run gives it and records the results the app posts.
 */
package stubs.device;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Gateway extends StubServer {
    private static final int PAGE_SIZE = 2;

    private final Gson mGson = new Gson();

    // the address book, in the shapes of webapi/resource
    public volatile String generationNum = "1";
    public volatile String allChangeNum = "1";
    /** entries and groups, as EntriesData */
    public final List<Object> entries = new CopyOnWriteArrayList<>();
    /** GroupsData */
    public final List<Object> groups = new CopyOnWriteArrayList<>();
    /** Tags.TagsData */
    public final List<Object> tags = new CopyOnWriteArrayList<>();
    /** AclInfoData */
    public final List<Object> aclInfo = new CopyOnWriteArrayList<>();

    /** The app's posts: path and body. */
    public final List<String[]> posts = new CopyOnWriteArrayList<>();

    public Gateway() {
        super(54443, true);
    }

    @Override
    protected void serve(HttpExchange exchange, String method, String path, String query, String body)
            throws IOException {
        if (exchange.getRequestHeaders().getFirst("X-SS-Authorization") == null
                || !"gw.machine.address".equals(exchange.getRequestHeaders().getFirst("Host"))) {
            reply(exchange, 401, error("error.unauthorized"));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if ("POST".equals(method) && path.startsWith("/rws/addressbook/")) {
            posts.add(new String[] {path, body});
        } else if ("GET".equals(method) && "/rws/addressbook/status".equals(path)) {
            answer.put("generationNum", generationNum);
            answer.put("allChangeNum", allChangeNum);
            answer.put("entryNum", entries.size());
            answer.put("groupNum", groups.size());
            answer.put("tagNum", tags.size());
        } else if ("GET".equals(method) && "/rws/addressbook/entries".equals(path)) {
            boolean includeGroups = query != null && query.contains("includeGroups=1");
            List<Object> list = new ArrayList<>();
            for (Object entry : entries) {
                if (includeGroups || !mGson.toJson(entry).contains("\"group\"")) {
                    list.add(entry);
                }
            }
            int start = 0;
            if (query != null && query.contains("startIndex=")) {
                start = Integer.parseInt(query.replaceAll(".*startIndex=(\\d+).*", "$1"));
            }
            int end = Math.min(list.size(), start + PAGE_SIZE);
            answer.put("entryNum", list.size());
            answer.put("acquiredNumber", end - start);
            if (end < list.size()) {
                answer.put("nextLink", "/rws/addressbook/entries?includeGroups=" + (includeGroups ? 1 : 0)
                        + "&startIndex=" + end);
            }
            answer.put("entriesData", list.subList(start, end));
        } else if ("GET".equals(method) && "/rws/addressbook/groups".equals(path)) {
            answer.put("acquiredNumber", groups.size());
            answer.put("groups", groups);
        } else if ("GET".equals(method) && "/rws/addressbook/tags".equals(path)) {
            answer.put("tags", tags);
        } else if ("GET".equals(method) && "/rws/addressbook/aclInfo".equals(path)) {
            answer.put("allEntryNumber", aclInfo.size());
            answer.put("acquiredNumber", aclInfo.size());
            answer.put("accountAclInfo", aclInfo);
        } else {
            reply(exchange, 404, "");
            return;
        }
        reply(exchange, 200, mGson.toJson(answer));
    }

    /** The bodies the app posted to path. */
    public List<String> postsTo(String path) {
        List<String> bodies = new ArrayList<>();
        for (String[] post : posts) {
            if (post[0].equals(path)) {
                bodies.add(post[1]);
            }
        }
        return bodies;
    }
}
