/*
 * Stand-in for a Jira server, for trying and testing SimpleTimer without one. It is not Jira: it
 * serves only the REST API v2 calls that SimpleTimer makes, over issues read from a data file,
 * with one user whose name and token are given at the start.
 *
 *   java stubs/JiraStub.java <port> <user> <token> <issues file>
 *
 * The issues file holds one issue a line, tab separated: key, summary, status, assignee, and
 * whether its sprint is open (true/false); lines starting with # are skipped. It is read again on
 * every search, so edits show at once. Worklogs are kept in memory and printed on the output.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraStub {

  record Issue(String key, String summary, String status, String assignee, boolean sprintOpen) {}

  private static final Pattern CLAUSE = Pattern.compile("(\\w+)\\s*(!=|=|~|in)\\s*(.+)");
  private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|(-?\\d+))");
  private static final AtomicLong WORKLOG_IDS = new AtomicLong(10000);

  private static String user;
  private static String token;
  private static Path issuesFile;

  public static void main(String[] args) throws IOException {
    if (args.length != 4) {
      System.err.println("usage: java stubs/JiraStub.java <port> <user> <token> <issues file>");
      System.exit(2);
    }
    user = args[1];
    token = args[2];
    issuesFile = Path.of(args[3]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/rest/api/2/", JiraStub::handle);
    server.start();
    System.out.println("Jira stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath().substring("/rest/api/2/".length());
      String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + token).getBytes(StandardCharsets.UTF_8));
      if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        send(exchange, 401, error("You are not authenticated. Authentication required to perform this operation."));
      } else if (path.equals("myself") && exchange.getRequestMethod().equals("GET")) {
        send(exchange, 200, "{\"name\":" + quote(user) + ",\"displayName\":" + quote(user) + ",\"active\":true}");
      } else if (path.equals("search") && exchange.getRequestMethod().equals("GET")) {
        search(exchange);
      } else if (path.matches("issue/[^/]+/worklog") && exchange.getRequestMethod().equals("POST")) {
        addWorklog(exchange, path.split("/")[1]);
      } else {
        send(exchange, 404, error("Not found: " + exchange.getRequestMethod() + " " + path));
      }
    }
  }

  private static void search(HttpExchange exchange) throws IOException {
    String jql = "";
    String query = exchange.getRequestURI().getRawQuery();
    for (String param : query == null ? new String[0] : query.split("&")) {
      if (param.startsWith("jql=")) {
        jql = URLDecoder.decode(param.substring(4), StandardCharsets.UTF_8);
      }
    }
    Predicate<Issue> filter = issue -> true;
    // Only clauses joined by AND are split, and each must be one of the forms in parseClause,
    // unlike Jira, which also takes OR and ORDER BY. A trailing ORDER BY is read as part of the
    // last value, for example "status = Open ORDER BY rank" compares status with "Open ORDER BY
    // rank".
    for (String clause : jql.split("(?i)\\s+AND\\s+")) {
      if (clause.isBlank()) {
        continue;
      }
      Predicate<Issue> condition = parseClause(clause.trim());
      if (condition == null) {
        send(exchange, 400, error("Error in the JQL Query: cannot read '" + clause + "'"));
        return;
      }
      filter = filter.and(condition);
    }
    StringBuilder issues = new StringBuilder();
    for (Issue issue : readIssues()) {
      if (filter.test(issue)) {
        issues.append(issues.isEmpty() ? "" : ",")
            .append("{\"key\":").append(quote(issue.key()))
            .append(",\"fields\":{\"summary\":").append(quote(issue.summary()))
            .append(",\"status\":{\"name\":").append(quote(issue.status())).append("}}}");
      }
    }
    // The whole result comes back at once, with no startAt, maxResults or total, unlike Jira,
    // which pages search results.
    send(exchange, 200, "{\"jql\":" + quote(jql) + ",\"issues\":[" + issues + "]}");
  }

  /**
   * The clauses that SimpleTimer sends; null for any other.
   */
  private static Predicate<Issue> parseClause(String clause) {
    while (clause.startsWith("(") && clause.endsWith(")")) {
      clause = clause.substring(1, clause.length() - 1).trim();
    }
    Matcher matcher = CLAUSE.matcher(clause);
    if (!matcher.matches()) {
      return null;
    }
    String field = matcher.group(1).toLowerCase(Locale.ROOT);
    String operator = matcher.group(2);
    String value = unquote(matcher.group(3).trim());
    return switch (field + " " + operator) {
      case "assignee =" -> value.equals("currentUser()") ? issue -> user.equals(issue.assignee()) : issue -> value.equals(issue.assignee());
      case "status =" -> issue -> issue.status().equalsIgnoreCase(value);
      case "status !=" -> issue -> !issue.status().equalsIgnoreCase(value);
      case "sprint in" -> value.equals("openSprints()") ? Issue::sprintOpen : null;
      case "key =" -> issue -> issue.key().equalsIgnoreCase(value);
      // Only the key and summary are matched, by word prefix, whereas Jira's text search also
      // looks at the description and comments.
      case "textfields ~" -> issue -> matchesText(issue, value);
      default -> null;
    };
  }

  /**
   * Every word of the text, the trailing * dropped, starts some word of the summary or key,
   * ignoring case.
   */
  private static boolean matchesText(Issue issue, String text) {
    List<String> words = List.of((issue.key() + " " + issue.summary()).toLowerCase(Locale.ROOT).split("\\W+"));
    for (String term : text.replace("*", "").toLowerCase(Locale.ROOT).split("\\W+")) {
      if (!term.isEmpty() && words.stream().noneMatch(word -> word.startsWith(term))) {
        return false;
      }
    }
    return true;
  }

  private static void addWorklog(HttpExchange exchange, String key) throws IOException {
    if (readIssues().stream().noneMatch(issue -> issue.key().equals(key))) {
      send(exchange, 404, error("Issue Does Not Exist"));
      return;
    }
    Map<String, String> fields = new HashMap<>();
    Matcher matcher = JSON_FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    while (matcher.find()) {
      fields.put(matcher.group(1), matcher.group(2) != null ? unquote("\"" + matcher.group(2) + "\"") : matcher.group(3));
    }
    // Time must be given as timeSpentSeconds digits and started may be any string, unlike Jira,
    // which also accepts timeSpent such as "1h 30m" and rejects a started value not in its date
    // format.
    if (!fields.containsKey("started") || !fields.getOrDefault("timeSpentSeconds", "").matches("\\d+")) {
      send(exchange, 400, error("Worklog must have started and timeSpentSeconds"));
      return;
    }
    long id = WORKLOG_IDS.incrementAndGet();
    System.out.println("worklog " + id + " " + key + " started=" + fields.get("started")
        + " timeSpentSeconds=" + fields.get("timeSpentSeconds") + " comment=" + fields.get("comment"));
    send(exchange, 201, "{\"id\":\"" + id + "\",\"issueKey\":" + quote(key)
        + ",\"comment\":" + quote(fields.getOrDefault("comment", ""))
        + ",\"started\":" + quote(fields.get("started"))
        + ",\"timeSpentSeconds\":" + fields.get("timeSpentSeconds") + "}");
  }

  private static List<Issue> readIssues() throws IOException {
    List<Issue> issues = new ArrayList<>();
    for (String line : Files.readAllLines(issuesFile, StandardCharsets.UTF_8)) {
      String[] parts = line.split("\t");
      if (!line.startsWith("#") && parts.length == 5) {
        issues.add(new Issue(parts[0], parts[1], parts[2], parts[3], Boolean.parseBoolean(parts[4])));
      }
    }
    return issues;
  }

  /**
   * Drops the quotes of a JQL or JSON string and undoes its \" and \\ escapes.
   */
  private static String unquote(String value) {
    if (value.length() < 2 || !value.startsWith("\"") || !value.endsWith("\"")) {
      return value;
    }
    return value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
  }

  private static String quote(String value) {
    StringBuilder quoted = new StringBuilder("\"");
    for (char c : value.toCharArray()) {
      switch (c) {
        case '"', '\\' -> quoted.append('\\').append(c);
        case '\n' -> quoted.append("\\n");
        default -> quoted.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      }
    }
    return quoted.append('"').toString();
  }

  private static String error(String message) {
    return "{\"errorMessages\":[" + quote(message) + "],\"errors\":{}}";
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
