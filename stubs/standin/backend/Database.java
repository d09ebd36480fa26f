// Stand-in for the Supabase backend's Postgres + PostgREST: tables of JSON rows in memory, queried with the
// PostgREST filter, select (with to-one embedding), order, limit and offset syntax. Generic: it knows no table.
package standin.backend;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Tables have no schema: any name makes an empty table on first use, and a filter on an unknown
 * column tests it as null while a select just drops it, where PostgREST answers both with an
 * error.
 */
public class Database {
    private static final List<String> RESERVED = List.of("select", "order", "limit", "offset", "on_conflict", "or", "and", "columns");

    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final List<BiConsumer<String, JsonObject>> insertListeners = new ArrayList<>();

    public synchronized void onInsert(BiConsumer<String, JsonObject> listener) {
        insertListeners.add(listener);
    }

    private List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, n -> new ArrayList<>());
    }

    // ---- reading ----

    public synchronized JsonArray select(String tableName, Map<String, Deque<String>> query) {
        List<JsonObject> rows = filtered(tableName, query);
        if (query.containsKey("order")) rows.sort(ordering(query.get("order").getFirst()));
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset").getFirst()) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit").getFirst()) : Integer.MAX_VALUE;
        JsonArray out = new JsonArray();
        for (int i = offset; i < rows.size() && out.size() < limit; i++) out.add(project(rows.get(i), selectOf(query)));
        return out;
    }

    public synchronized int count(String tableName, Map<String, Deque<String>> query) {
        return filtered(tableName, query).size();
    }

    public synchronized JsonObject findById(String tableName, String id) {
        for (JsonObject row : table(tableName)) {
            if (row.has("id") && row.get("id").getAsString().equals(id)) return row.deepCopy();
        }
        return null;
    }

    private List<JsonObject> filtered(String tableName, Map<String, Deque<String>> query) {
        Predicate<JsonObject> filter = filterOf(query);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : table(tableName)) if (filter.test(row)) rows.add(row);
        return rows;
    }

    private static String selectOf(Map<String, Deque<String>> query) {
        return query.containsKey("select") ? query.get("select").getFirst() : "*";
    }

    // ---- writing ----

    /** Inserts (or, with a conflict column list, merges into the row that matches) and returns the rows written. */
    public synchronized JsonArray insert(String tableName, JsonElement body, List<String> onConflict, boolean merge, String select) {
        JsonArray written = new JsonArray();
        List<JsonObject> inserted = new ArrayList<>();
        List<JsonElement> items = new ArrayList<>();
        if (body.isJsonArray()) body.getAsJsonArray().forEach(items::add); else items.add(body);
        for (JsonElement item : items) {
            JsonObject row = item.getAsJsonObject().deepCopy();
            JsonObject existing = onConflict == null ? null : conflicting(tableName, row, onConflict);
            // With ignored duplicates the existing row is still returned, whereas Postgres returns
            // no row for an insert it skipped; a merged row also never reaches the insert
            // listeners.
            if (existing != null) {
                if (merge) row.entrySet().forEach(e -> existing.add(e.getKey(), e.getValue()));
                written.add(project(existing, select));
                continue;
            }
            // Every new row gets a random id and a creation time when they are missing, whatever
            // the table, where Postgres fills only the defaults its schema declares.
            if (!row.has("id")) row.addProperty("id", UUID.randomUUID().toString());
            if (!row.has("created_at")) row.addProperty("created_at", Instant.now().toString());
            table(tableName).add(row);
            inserted.add(row);
            written.add(project(row, select));
        }
        for (JsonObject row : inserted) for (BiConsumer<String, JsonObject> l : insertListeners) l.accept(tableName, row.deepCopy());
        return written;
    }

    private JsonObject conflicting(String tableName, JsonObject row, List<String> columns) {
        for (JsonObject candidate : table(tableName)) {
            boolean same = true;
            for (String column : columns) {
                if (!row.has(column) || !row.get(column).equals(candidate.get(column))) same = false;
            }
            if (same) return candidate;
        }
        return null;
    }

    public synchronized JsonArray update(String tableName, Map<String, Deque<String>> query, JsonObject changes) {
        JsonArray written = new JsonArray();
        for (JsonObject row : filtered(tableName, query)) {
            changes.entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
            written.add(project(row, selectOf(query)));
        }
        return written;
    }

    public synchronized JsonArray delete(String tableName, Map<String, Deque<String>> query) {
        JsonArray removed = new JsonArray();
        List<JsonObject> rows = filtered(tableName, query);
        table(tableName).removeAll(rows);
        for (JsonObject row : rows) removed.add(project(row, selectOf(query)));
        return removed;
    }

    // ---- select and embedding: "*,alias:table!fk_column(cols)" ----

    private JsonObject project(JsonObject row, String select) {
        JsonObject out = new JsonObject();
        for (String item : splitTopLevel(select)) {
            item = item.trim();
            if (item.isEmpty()) continue;
            if (item.equals("*")) {
                row.entrySet().forEach(e -> out.add(e.getKey(), e.getValue().deepCopy()));
            } else if (item.contains("(")) {
                String head = item.substring(0, item.indexOf('('));
                String inner = item.substring(item.indexOf('(') + 1, item.lastIndexOf(')'));
                String alias = head.contains(":") ? head.substring(0, head.indexOf(':')) : null;
                String target = head.contains(":") ? head.substring(head.indexOf(':') + 1) : head;
                // The hint after ! names a column of this row, and without one the column is the
                // table name plus _id; PostgREST follows declared foreign keys instead, and its
                // hint may name a constraint.
                String fk = target.contains("!") ? target.substring(target.indexOf('!') + 1) : target + "_id";
                String embedTable = target.contains("!") ? target.substring(0, target.indexOf('!')) : target;
                JsonElement key = row.get(fk);
                JsonObject related = key == null || key.isJsonNull() ? null : findById(embedTable, key.getAsString());
                out.add(alias != null ? alias : embedTable, related == null ? JsonNull.INSTANCE : project(related, inner));
            } else if (row.has(item)) {
                out.add(item, row.get(item).deepCopy());
            }
        }
        return out;
    }

    static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (c == '(' && !quoted) depth++;
            if (c == ')' && !quoted) depth--;
            if (c == ',' && depth == 0 && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts;
    }

    // ---- filters: col=op.value, or=(...), and=(...) ----

    private static Predicate<JsonObject> filterOf(Map<String, Deque<String>> query) {
        Predicate<JsonObject> all = row -> true;
        for (Map.Entry<String, Deque<String>> entry : query.entrySet()) {
            String key = entry.getKey();
            for (String value : entry.getValue()) {
                if (key.equals("or") || key.equals("and")) {
                    all = all.and(group(key, value.substring(1, value.length() - 1)));
                } else if (!RESERVED.contains(key)) {
                    String column = key;
                    String condition = value;
                    all = all.and(row -> test(row.get(column), condition));
                }
            }
        }
        return all;
    }

    private static Predicate<JsonObject> group(String kind, String inner) {
        List<Predicate<JsonObject>> parts = new ArrayList<>();
        for (String part : splitTopLevel(inner)) {
            String p = part.trim();
            if (p.startsWith("and(") || p.startsWith("or(")) {
                String nested = p.substring(0, p.indexOf('('));
                parts.add(group(nested, p.substring(p.indexOf('(') + 1, p.length() - 1)));
            } else {
                String column = p.substring(0, p.indexOf('.'));
                String condition = p.substring(p.indexOf('.') + 1);
                parts.add(row -> test(row.get(column), condition));
            }
        }
        return row -> kind.equals("or") ? parts.stream().anyMatch(t -> t.test(row)) : parts.stream().allMatch(t -> t.test(row));
    }

    private static boolean test(JsonElement cell, String condition) {
        if (condition.startsWith("not.")) return !test(cell, condition.substring(4));
        int dot = condition.indexOf('.');
        String op = condition.substring(0, dot);
        String value = condition.substring(dot + 1);
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
        boolean isNull = cell == null || cell.isJsonNull();
        String text = isNull ? null : cell.isJsonPrimitive() ? cell.getAsString() : cell.toString();
        switch (op) {
            case "is":
                if (value.equals("null")) return isNull;
                return !isNull && text.equals(value);
            case "eq": return !isNull && compare(text, value) == 0;
            case "neq": return !isNull && compare(text, value) != 0;
            case "gt": return !isNull && compare(text, value) > 0;
            case "gte": return !isNull && compare(text, value) >= 0;
            case "lt": return !isNull && compare(text, value) < 0;
            case "lte": return !isNull && compare(text, value) <= 0;
            case "in":
                if (isNull) return false;
                for (String v : value.substring(1, value.length() - 1).split(",")) {
                    if (compare(text, v.trim().replace("\"", "")) == 0) return true;
                }
                return false;
            case "like": return !isNull && likePattern(value, 0).matcher(text).matches();
            case "ilike": return !isNull && likePattern(value, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).matches();
            // Operators outside this list, such as full-text search or the array and range ones,
            // throw here, where PostgREST supports them.
            default: throw new IllegalArgumentException("unsupported operator " + op);
        }
    }

    /** LIKE: * and % match any run, _ one character, \ escapes. */
    private static Pattern likePattern(String pattern, int flags) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if (c == '*' || c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), flags | Pattern.DOTALL);
    }

    /**
     * Numbers compare by value and other text by Java string order, not by the column's type and
     * collation as in Postgres; so "1.0" equals "1" here.
     */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException notNumbers) {
            return a.compareTo(b);
        }
    }

    // ---- order=col.asc|desc[.nullsfirst|.nullslast],... ----

    private static Comparator<JsonObject> ordering(String order) {
        Comparator<JsonObject> result = null;
        for (String term : order.split(",")) {
            String[] parts = term.split("\\.");
            String column = parts[0];
            boolean desc = parts.length > 1 && parts[1].equals("desc");
            boolean nullsFirst = term.endsWith(".nullsfirst") || desc && !term.endsWith(".nullslast");
            Comparator<JsonObject> one = (x, y) -> {
                JsonElement a = x.get(column);
                JsonElement b = y.get(column);
                boolean an = a == null || a.isJsonNull();
                boolean bn = b == null || b.isJsonNull();
                if (an || bn) return an == bn ? 0 : (an == nullsFirst ? -1 : 1);
                int c = compare(a.isJsonPrimitive() ? a.getAsString() : a.toString(), b.isJsonPrimitive() ? b.getAsString() : b.toString());
                return desc ? -c : c;
            };
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }
}
