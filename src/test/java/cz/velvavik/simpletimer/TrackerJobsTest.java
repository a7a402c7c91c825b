/*
 * Runs the program against the stub tracker process. Each test gets a new stub and a new program
 * in its own temporary folder, saves the connection, and checks what the tracker's tasks and
 * worklogs do to the database, the home screen and the stub. The stub's collected worklog lines
 * show what was uploaded. UI steps run on the JavaFX thread through fx, and await polls for the
 * results of background jobs. answers puts a time limit on a step, so a blocked JavaFX thread
 * fails the test instead of stalling it.
 */
package cz.velvavik.simpletimer;

import static cz.velvavik.simpletimer.TestApp.await;
import static cz.velvavik.simpletimer.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.velvavik.simpletimer.data.settings.TrackerSetting;
import cz.velvavik.simpletimer.data.settings.TrackerSettingService;
import cz.velvavik.simpletimer.data.tasks.task.Task;
import cz.velvavik.simpletimer.data.tasks.task.TaskRepository;
import cz.velvavik.simpletimer.data.tasks.task.TaskService;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntry;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntryRepository;
import cz.velvavik.simpletimer.data.tasks.trackerTask.TrackerTask;
import cz.velvavik.simpletimer.data.tasks.trackerTask.TrackerTaskRepository;
import cz.velvavik.simpletimer.timer.TimerManager;
import cz.velvavik.simpletimer.trackers.JiraTrackerManager;
import cz.velvavik.simpletimer.ui.controllers.HomeController;
import cz.velvavik.simpletimer.ui.controllers.MainScreenController;
import cz.velvavik.simpletimer.ui.controllers.SettingsController;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackerJobsTest {

  @TempDir
  Path folder;
  JiraStubServer jira;
  TestApp app;

  /**
   * JUnit gives each test a new instance and a new folder, so no database or issues file carries
   * over between tests.
   */
  @BeforeEach
  void start() throws Exception {
    jira = new JiraStubServer(folder);
    app = new TestApp(folder);
  }

  @AfterEach
  void stop() {
    app.close();
    jira.close();
  }

  /**
   * Saves the stand-in's connection, which loads its two current tasks in the background.
   */
  private TrackerTaskRepository connect() throws InterruptedException {
    AppJobsTest.saveSettings(app, jira.baseUrl, "secret");
    TrackerTaskRepository trackerTasks = app.bean(TrackerTaskRepository.class);
    await(() -> trackerTasks.count() == 2);
    return trackerTasks;
  }

  private HomeController openHome() throws InterruptedException {
    connect();
    fx(() -> app.bean(MainScreenController.class).showMainPage());
    return app.bean(HomeController.class);
  }

  /**
   * The texts come from each item's toString, which is how the list shows them.
   */
  private static List<String> items(ListView<?> list) {
    return list.getItems().stream().map(Object::toString).toList();
  }

  private static List<String> buttons(HomeController home) {
    return home.latestTasks.getChildren().stream().map(node -> ((Button) node).getText()).toList();
  }

  /**
   * Sets the search text and fires an Enter key press with the given control flag; in these tests
   * Ctrl+Enter asks the tracker, and plain Enter starts the selected item.
   */
  private static void type(HomeController home, String text, boolean control) {
    fx(() -> {
      home.searchTaskField.setText(text);
      home.searchTaskField.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, control, false, false));
    });
  }

  /**
   * The step, which waits for the JavaFX thread, must end within five seconds.
   */
  private static void answers(Runnable step) {
    // assertTimeoutPreemptively runs the step on another thread and abandons it at the limit, so a
    // JavaFX thread held up by a tracker call fails the test instead of blocking it.
    assertTimeoutPreemptively(Duration.ofSeconds(5), step::run);
  }

  /**
   * Saves a task and one finished entry of the given length; the new entry is not yet marked as
   * sent, so uploads consider it.
   */
  private Task task(String name, TrackerTask trackerTask, long seconds, ZonedDateTime start) {
    Task task = new Task();
    task.setName(name);
    task.setTrackerTask(trackerTask);
    task = app.bean(TaskRepository.class).save(task);
    app.bean(TimeEntryRepository.class).save(new TimeEntry(start, start.plusSeconds(seconds), task));
    return task;
  }

  @Test
  void testConnectionShowsSuccessOrTheRejection() throws InterruptedException {
    SettingsController settings = app.bean(SettingsController.class);
    fx(() -> {
      settings.baseUrlField.setText(jira.baseUrl);
      settings.usernameField.setText("alice");
      settings.tokenField.setText("secret");
      settings.testConnection(null);
    });
    await(() -> settings.savedInfoLabel.getText().equals("Connection successful"));
    // The right token gets success; a wrong one shows the stub's 401 reply, quoted from its JSON
    // body.
    fx(() -> {
      settings.tokenField.setText("wrong");
      settings.testConnection(null);
    });
    await(() -> settings.savedInfoLabel.getText().startsWith("Connection failed: code: 401 - {\"errorMessages\":[\"You are not"));
  }

  @Test
  void aSilentTrackerLeavesTheWindowAnswering() throws Exception {
    TrackerTaskRepository trackerTasks = connect();
    // An entry from yesterday gives home's start-up upload something to send to the silent port.
    task("yesterday", trackerTasks.findByName("Fix login page").getFirst(), 45, ZonedDateTime.now().minusDays(1));
    SettingsController settingsView = app.bean(SettingsController.class);
    // The socket is bound but never accepts, so connections to it get no reply and every tracker
    // call from here on waits; each UI step must still return within five seconds.
    try (ServerSocket silent = new ServerSocket(0)) {
      TrackerSettingService settings = app.bean(TrackerSettingService.class);
      TrackerSetting setting = settings.getFirstTracker().orElseThrow();
      setting.setBaseUrl("http://127.0.0.1:" + silent.getLocalPort());
      settings.saveTracker(setting);
      answers(() -> fx(() -> app.bean(MainScreenController.class).showMainPage()));
      // Home's first run, after half a second, uploads the entries of earlier days.
      Thread.sleep(1000);
      HomeController home = app.bean(HomeController.class);
      answers(() -> fx(() -> home.loadTasks(null)));
      answers(() -> type(home, "ABC-5", true));
      answers(() -> fx(() -> {
        app.bean(MainScreenController.class).showSettingsPage();
        settingsView.testConnection(null);
      }));
      // Reading the label at once shows that the JavaFX thread was not left waiting on the
      // connection test.
      answers(() -> fx(() -> settingsView.savedInfoLabel.getText()));
    }
    // Closing the socket ends the pending connection test, and its failure then reaches the label.
    await(() -> settingsView.savedInfoLabel.getText().startsWith("Connection failed: "));
  }

  @Test
  void savingLoadsCurrentTasksByTheQueryOrTheDefaultAndReloadUpdatesThem() throws Exception {
    TrackerTaskRepository trackerTasks = connect();
    TrackerSettingService settings = app.bean(TrackerSettingService.class);
    JiraTrackerManager jiraManager = app.bean(JiraTrackerManager.class);

    TrackerSetting setting = settings.getFirstTracker().orElseThrow();
    // A query set on the connection replaces the default; this one matches four issues in the
    // stub's file.
    setting.setFetchUrl("status != Done");
    settings.saveTracker(setting);
    assertEquals(4, jiraManager.loadCurrentTasks().size());

    // Renames the issue and moves it to In Progress in the copied file, so the next load sees
    // changed data for a code that already has a row.
    Files.writeString(jira.issues, Files.readString(jira.issues).replace("Write release notes\tTo Do", "Write the release notes\tIn Progress"));
    setting = settings.getFirstTracker().orElseThrow();
    // A blank query falls back to the default, which returns only ABC-1 and ABC-2.
    setting.setFetchUrl(" ");
    settings.saveTracker(setting);
    assertEquals(List.of("ABC-1", "ABC-2"), jiraManager.loadCurrentTasks().stream().map(TrackerTask::getTaskCode).toList());
    // There are still four rows, because the reload updated ABC-2's row in place, found here by
    // its new name, instead of adding one.
    assertEquals(4, trackerTasks.count());
    TrackerTask updated = trackerTasks.findByName("Write the release notes").getFirst();
    assertEquals("ABC-2", updated.getTaskCode());
    assertEquals(TrackerTask.Status.IN_PROGRESS, updated.getStatus());
  }

  @Test
  void loadTasksListsTrackerTasksSortedAndOnce() throws InterruptedException {
    HomeController home = openHome();
    fx(() -> home.loadTasks(null));
    // Tracker tasks are listed by code, with Idle last.
    await(() -> items(home.taskListView).equals(List.of("ABC-1 Fix login page", "ABC-2 Write release notes", "Idle")));
    TrackerTask abc1 = app.bean(TrackerTaskRepository.class).findByName("Fix login page").getFirst();
    // Once a task is timed on ABC-1, that task takes ABC-1's line instead of adding a second one.
    task("review", abc1, 10, ZonedDateTime.now());
    fx(() -> home.loadTasks(null));
    await(() -> items(home.taskListView).equals(List.of("ABC-1 review", "ABC-2 Write release notes", "Idle")));
  }

  @Test
  void searchFiltersAsksTheTrackerAndOffersANewTaskOnAKey() throws InterruptedException {
    HomeController home = openHome();
    // Two tracker tasks plus Idle.
    await(() -> home.taskListView.getItems().size() == 3);
    // Plain text filters the list locally, with no key press.
    fx(() -> home.searchTaskField.setText("release"));
    await(() -> items(home.taskListView).equals(List.of("ABC-2 Write release notes")));

    // Ctrl+Enter asks the tracker, which finds ABC-4 by its code and ABC-5 by words from its
    // summary.
    type(home, "ABC-4", true);
    await(() -> items(home.taskListView).contains("ABC-4 Review billing report"));
    type(home, "plan & quart", true);
    await(() -> items(home.taskListView).contains("ABC-5 Plan next quarter"));

    // Text that starts with a known code offers that tracker task and also a new task named by the
    // rest of the text; choosing the new one and pressing Enter stores it on ABC-1 and starts
    // timing it.
    fx(() -> home.searchTaskField.setText("ABC-1 check logs"));
    await(() -> items(home.taskListView).equals(List.of("ABC-1 Fix login page", "ABC-1 check logs")));
    fx(() -> home.taskListView.getSelectionModel().select(1));
    type(home, "ABC-1 check logs", false);
    Task started = app.bean(TaskRepository.class).findByName("check logs").getFirst();
    assertEquals("ABC-1", started.getTrackerTask().getTaskCode());
    assertEquals(started, app.bean(TimerManager.class).getCurrentTimeEntry().orElseThrow().getTask());
  }

  @Test
  void startedTaskIsTimedPausedAndResumed() throws InterruptedException {
    connect();
    // An entry eight days old falls outside the latest-task buttons, and one two days old falls
    // inside.
    task("last week", null, 10, ZonedDateTime.now().minusDays(8));
    task("two days ago", null, 10, ZonedDateTime.now().minusDays(2));
    fx(() -> app.bean(MainScreenController.class).showMainPage());
    HomeController home = app.bean(HomeController.class);
    TimerManager timer = app.bean(TimerManager.class);
    // The latest-task buttons: the tasks timed in the last seven days, the newest first.
    await(() -> buttons(home).equals(List.of("two days ago")));
    // Selecting the first item, ABC-1's task, and pressing Enter with no text starts it; the label
    // turns blue and the timer shows less than ten seconds.
    fx(() -> home.taskListView.getSelectionModel().select(0));
    type(home, "", false);
    await(() -> home.currentTaskLabel.getText().equals("ABC-1 Fix login page") && home.currentTaskLabel.getTextFill() == Color.BLUE
        && home.timerLabel.getText().matches("00:00:0\\d"));
    // The task just started now leads the buttons.
    assertEquals(List.of("Fix login page", "two days ago"), fx(() -> buttons(home)));

    // With no event, startTask toggles: the first call pauses into idle with a grey paused label,
    // and the second resumes the same task.
    fx(() -> home.startTask((MouseEvent) null));
    assertTrue(timer.isIdle());
    await(() -> home.timerLabel.getText().startsWith("paused 00:00:") && home.timerLabel.getTextFill() == Color.GREY);
    fx(() -> home.startTask((MouseEvent) null));
    assertFalse(timer.isIdle());
    assertEquals("Fix login page", timer.getCurrentTimeEntry().orElseThrow().getTask().getName());
  }

  @Test
  void uploadSendsLongTrackerEntriesOnceAndEarlierDaysAtStart() throws InterruptedException {
    TrackerTaskRepository trackerTasks = connect();
    TrackerTask abc1 = trackerTasks.findByName("Fix login page").getFirst();
    ZonedDateTime yesterday = ZonedDateTime.now().minusDays(1);
    // Entries on ABC-1 from yesterday (45 s) and today (100 s and 30 s), plus 100 s of idle time
    // yesterday.
    task("yesterday", abc1, 45, yesterday);
    task("today long", abc1, 100, ZonedDateTime.now().minusMinutes(5));
    task("today short", abc1, 30, ZonedDateTime.now().minusMinutes(5));
    TimeEntry idle = new TimeEntry(yesterday, yesterday.plusSeconds(100), app.bean(TaskService.class).getIdleTask());
    app.bean(TimeEntryRepository.class).save(idle);

    fx(() -> app.bean(MainScreenController.class).showMainPage());
    // Opening home uploads only yesterday's tracker entry, sent as 60 s; the idle entry is left
    // out.
    await(() -> jira.worklogs.size() == 1);
    assertTrue(jira.worklogs.getFirst().matches("worklog \\d+ ABC-1 started=\\S+ timeSpentSeconds=60 comment=Automated work-log entry: yesterday"), jira.worklogs.getFirst());

    HomeController home = app.bean(HomeController.class);
    // A manual save sends today's 100 s entry but not the 30 s one.
    fx(() -> home.saveWorkLogs(null));
    await(() -> ((Text) home.statusLabel.lookup(".text")).getText().equals("Work logs saved successfully."));
    assertEquals(2, jira.worklogs.size());
    assertTrue(jira.worklogs.get(1).contains(" timeSpentSeconds=100 comment=Automated work-log entry: today long"));
    // Saving again sends nothing, because both sent entries are now marked; the idle entry stays
    // unmarked.
    app.bean(JiraTrackerManager.class).saveWorkLogs(true, app.bean(TimerManager.class));
    assertEquals(2, jira.worklogs.size());
    assertFalse(app.bean(TimeEntryRepository.class).findById(idle.getId()).orElseThrow().isSentToTracker());
  }
}
