/*
 * Talks to a JIRA REST API (version 2 paths) using the first stored tracker setting. It searches
 * issues by JQL and saves each found issue as a TrackerTask, and it posts time entries as work
 * logs. Every HTTP call goes through callApi, which builds Basic authentication from the setting's
 * username and token, blocks for the response and parses it as a JSONObject. HTTP error responses
 * are wrapped in TrackerResponseException. findTasks and loadCurrentTasks both go through
 * searchAndSaveIssues, which logs that exception and returns whatever was collected.
 */
package cz.velvavik.simpletimer.trackers;

import cz.velvavik.simpletimer.data.settings.TrackerSetting;
import cz.velvavik.simpletimer.data.settings.TrackerSettingService;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntry;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntryRepository;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntryService;
import cz.velvavik.simpletimer.data.tasks.trackerTask.TrackerTask;
import cz.velvavik.simpletimer.data.tasks.trackerTask.TrackerTaskService;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.util.UriUtils;

/**
 * JiraTrackerManager is a @Component class responsible for interacting with JIRA
 * to retrieve issues based on JQL filters and to upload time entries as work logs.
 * The class also provides functionality for testing the JIRA connection using certain settings.
 */
@Component
public class JiraTrackerManager implements TrackerManager {

    private static final Logger LOG = LoggerFactory.getLogger(JiraTrackerManager.class);
    /**
     * Used by loadCurrentTasks whenever the stored setting holds no JQL of its own.
     */
    public static final String DEFAULT_JQL = "assignee = currentUser() AND status != Done AND sprint in openSprints()";
    /**
     * Entries of 30 seconds or less are never uploaded, and longer entries are sent as at least
     * this long. For example, 45 s is sent as 60, 90 s is sent as 90, and 30 s is skipped.
     */
    private static final long MIN_SECONDS = 60L;

    private final TrackerSettingService trackerSettingService;
    private final WebClient webClient;
    private final TrackerTaskService trackerTaskService;
    private final TimeEntryService timeEntryService;
    private final TimeEntryRepository timeEntryRepository;

    public JiraTrackerManager(
            TrackerSettingService trackerSettingService,
            WebClient.Builder webClient,
            TrackerTaskService trackerTaskService,
            TimeEntryService timeEntryService,
            TimeEntryRepository timeEntryRepository) {
        this.trackerSettingService = trackerSettingService;
        // Built once here, so every request from this bean shares one client.
        this.webClient = webClient.build();
        this.trackerTaskService = trackerTaskService;
        this.timeEntryService = timeEntryService;
        this.timeEntryRepository = timeEntryRepository;
    }

    @Override
    public List<TrackerTask> findTasks(String text) {
        Optional<TrackerSetting> optFirst = trackerSettingService.getFirstTracker();
        if (optFirst.isEmpty()) {
            LOG.error("No tracker settings found");
            return List.of();
        }
        TrackerSetting setting = optFirst.get();

        // Splits at the first space into at most two parts, so for "ABC-12 fix login" the key
        // search uses only "ABC-12".
        String[] splitted = StringUtils.splitByWholeSeparator(text, " ", 2);
        List<TrackerTask> trackerTasks = searchAndSaveIssues(setting, "(key= \"" + escapeJql(splitted[0]) + "\")");
        // An empty result, whether no issue has that key or the call failed, falls back to a
        // full-text search over the whole input with a trailing wildcard.
        if (trackerTasks.isEmpty()) {
            return searchAndSaveIssues(setting, "(textfields ~ \"" + escapeJql(text) + "*\")");
        }
        return trackerTasks;
    }

    // Escapes a value for use inside a double-quoted JQL string literal
    private static String escapeJql(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. For example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public TimeEntryRepository getTimeEntryRepository() {
        return timeEntryRepository;
    }

    @Override
    public TestStatus testConnection(TrackerSetting setting) {
        try {
            callApiGet(setting, "myself");
            return new TestStatus(true, "Connection to JIRA tracker successful");
        } catch (TrackerResponseException e) {
            // The outer class can read the nested exception's private cause directly. A rejected
            // login gives a message such as "code: 401 - " followed by the response body.
            return new TestStatus(false, "code: " + e.cause.getStatusCode().value() + " - " + e.getResponse());
        } catch (Exception e) {
            // Catches anything else raised while calling, such as a malformed base URL or a body
            // that is not JSON, and reports its message as a failed test.
            return new TestStatus(false, e.getMessage());
        }
    }

    /**
     * Not supported for JIRA; always returns an empty list.
     *
     * @param task The key of the issue to search for.
     * @return An empty List.
     */
    @Override
    public List<TrackerTask> findTask(String task) {
        return List.of();
    }

    /**
     * Connects to JIRA and searches for issues matching the configured JQL,
     * or the default JQL (current user's open sprint issues) when none is set.
     *
     * @return A List of TrackerTask objects representing the found issues.
     */
    @Override
    public List<TrackerTask> loadCurrentTasks() {
        Optional<TrackerSetting> optFirst = trackerSettingService.getFirstTracker();
        if (optFirst.isEmpty()) {
            LOG.error("No tracker settings found");
            return List.of();
        }
        TrackerSetting trackerSetting = optFirst.get();

        String fetchUrl = trackerSetting.getFetchUrl();
        // The setting's fetch URL field holds JQL here; a null, empty or whitespace-only value
        // selects DEFAULT_JQL.
        fetchUrl = StringUtils.isBlank(fetchUrl) ? DEFAULT_JQL : fetchUrl;
        return searchAndSaveIssues(trackerSetting, fetchUrl);
    }

    /**
     * Returns the saved tasks in response order. If the "issues" key is missing or the API returns
     * an HTTP error, it returns an empty list. JSON parsing errors are not caught and propagate to
     * the caller.
     */
    private List<TrackerTask> searchAndSaveIssues(TrackerSetting trackerSetting, String jql) {
        List<TrackerTask> tasks = new ArrayList<>();
        try {
            // The query is encoded whole, so characters such as &, #, + and { stay part of it.
            JSONObject jsonObject = callApiGet(trackerSetting, "search?jql=" + UriUtils.encode(jql, StandardCharsets.UTF_8));
            LOG.info("JIRA response: {}", jsonObject);
            if (jsonObject.has("issues")) {
                for (int index = 0; index < jsonObject.getJSONArray("issues").length(); index++) {
                    JSONObject issue = jsonObject.getJSONArray("issues").getJSONObject(index);
                    String issueKey = issue.getString("key");
                    String issueSummary = issue.getJSONObject("fields").getString("summary");
                    String issueStatus = issue
                            .getJSONObject("fields")
                            .getJSONObject("status")
                            .getString("name");
                    TrackerTask task = new TrackerTask(
                            issueKey,
                            issueSummary,
                            TrackerTask.Status.fromString(issueStatus),
                            trackerSetting);
                    // Keeps the instance returned by the service rather than the one built above,
                    // so callers get the persisted task.
                    tasks.add(trackerTaskService.saveTrackerTask(task));
                }
            } else {
                LOG.error("No issues found in JIRA response");
            }
        } catch (TrackerResponseException e) {
            LOG.error("Error calling JIRA API ({}): {}", e.cause.getStatusCode(), e.getResponse());
        }
        return tasks;
    }

    @Override
    public boolean uploadTimeEntry(TimeEntry timeEntry) {
        Optional<TrackerSetting> optFirst = trackerSettingService.getFirstTracker();
        if (optFirst.isEmpty()) {
            LOG.error("No tracker settings found");
            return false;
        }
        TrackerSetting setting = optFirst.get();
        // No request is made, and false is returned, unless the entry is linked to a tracker task,
        // is not already sent and lasts more than 30 seconds.
        if (timeEntry.getTask().getTrackerTask() != null
                && !timeEntry.isSentToTracker()
                && timeEntry.getDurationInSeconds() > MIN_SECONDS / 2) {
            String url = "issue/" + timeEntry.getTask().getTrackerTask().getTaskCode() + "/worklog";
            // Formats the start with milliseconds and a numeric zone offset such as +0200.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            // timeSpentSeconds is raised to MIN_SECONDS when shorter, which is how short entries
            // between 31 and 59 seconds become one minute.
            JSONObject body = new JSONObject()
                    .put("comment", "Automated work-log entry: " + timeEntry.getTask().getName())
                    .put("started", timeEntry.getStartTime().format(formatter))
                    .put("timeSpentSeconds", Math.max(timeEntry.getDurationInSeconds(), MIN_SECONDS));
            LOG.info(url);
            LOG.info(body.toString(2));
            try {
                JSONObject result = callApiPost(setting, url, body);
                LOG.info("JIRA response: {}", result);
                // The sent flag is set and saved only after the POST succeeds, so a failed upload
                // leaves the entry unsent and saveWorkLogs will pick it up again.
                timeEntry.setSentToTracker(true);
                timeEntryService.saveTimeEntries(List.of(timeEntry));
                return true;
            } catch (TrackerResponseException e) {
                // Only HTTP error responses are caught here; other exceptions from the call reach
                // the caller.
                LOG.error(e.getMessage() + " - " + e.getResponse());
                return false;
            }
        }
        return false;
    }

    private JSONObject callApiGet(TrackerSetting trackerSetting, String urlRest) throws TrackerResponseException {
        return callApi(trackerSetting, urlRest, HttpMethod.GET, null);
    }

    private JSONObject callApiPost(TrackerSetting trackerSetting, String urlRest, JSONObject body)
            throws TrackerResponseException {
        return callApi(trackerSetting, urlRest, HttpMethod.POST, body);
    }

    /**
     * Performs a blocking request and expects the body to be a JSON object. A JSON array or
     * non-JSON text makes the JSONObject constructor throw, and that is not wrapped.
     */
    private JSONObject callApi(TrackerSetting trackerSetting, String urlRest, HttpMethod method, JSONObject body)
            throws TrackerResponseException {
        String username = trackerSetting.getUsername();
        String token = trackerSetting.getToken();
        // Encode username and token in Base64
        String auth = username + ":" + token;
        // Basic authentication sends "username:token" Base64-encoded in UTF-8.
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));

        // URL for JIRA API, used as it is: WebClient neither expands nor encodes it again
        String url = trackerSetting.getBaseUrl() + "/rest/api/2/" + urlRest;
        try {
            LOG.info("Calling JIRA API {}", url);
            WebClient.RequestBodySpec spec = webClient
                    .method(method)
                    .uri(URI.create(url))
                    .header("Authorization", "Basic " + encodedAuth)
                    .accept(MediaType.APPLICATION_JSON);
            String result;
            // A body selects the JSON POST path; GET calls pass null and send no content.
            if (body != null) {
                result = spec.contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(body.toString())
                        .retrieve()
                        .bodyToMono(String.class)
                        .block();
            } else {
                result = spec.retrieve().bodyToMono(String.class).block();
            }
            return new JSONObject(result);
        } catch (WebClientResponseException e) {
            LOG.error("Error calling JIRA API: {}", url);
            throw new TrackerResponseException(e);
        }
    }

    /**
     * Keeps the original WebClient error so callers can read its status code and raw response
     * body.
     */
    public static class TrackerResponseException extends Exception {
        private final WebClientResponseException cause;

        public TrackerResponseException(WebClientResponseException e) {
            this.cause = e;
        }

        public String getResponse() {
            return cause.getResponseBodyAsString();
        }
    }
}
