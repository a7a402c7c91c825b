/*
 * Runs the whole program on an H2 file database in a temporary folder, without the tracker stub,
 * and checks the first screen, settings that survive a restart, the idle timer on home, the
 * always-on-top switch and how timer entries map to stored rows. Two tests open a second program
 * on the same folder to read what the first one stored. UI work goes through fx on the JavaFX
 * thread, and await polls for the results of background or scheduled jobs.
 */
package cz.velvavik.simpletimer;

import static cz.velvavik.simpletimer.TestApp.await;
import static cz.velvavik.simpletimer.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.velvavik.simpletimer.data.tasks.task.Task;
import cz.velvavik.simpletimer.data.tasks.task.TaskRepository;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntry;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntryRepository;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntryService;
import cz.velvavik.simpletimer.timer.TimerManager;
import cz.velvavik.simpletimer.timer.TimerTimeEntry;
import cz.velvavik.simpletimer.ui.controllers.HomeController;
import cz.velvavik.simpletimer.ui.controllers.MainScreenController;
import cz.velvavik.simpletimer.ui.controllers.SettingsController;

import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppJobsTest {

  @TempDir
  Path folder;

  /**
   * Fills the settings form and saves it on the JavaFX thread, passing null for the event argument
   * because no click takes place.
   */
  static void saveSettings(TestApp app, String baseUrl, String token) {
    SettingsController settings = app.bean(SettingsController.class);
    fx(() -> {
      app.bean(MainScreenController.class).showSettingsPage();
      settings.nameField.setText("Work");
      settings.baseUrlField.setText(baseUrl);
      settings.usernameField.setText("alice");
      settings.tokenField.setText(token);
      settings.saveSettings(null);
    });
  }

  /**
   * Saves the task straight through the repository and returns the saved instance, which carries
   * the generated id.
   */
  static Task savedTask(TestApp app, String name) {
    Task task = new Task();
    task.setName(name);
    return app.bean(TaskRepository.class).save(task);
  }

  @Test
  void startOnEmptyDatabaseShowsSettings() {
    // With no settings stored, the program opens on the settings page: its base URL field is in
    // the scene, and lookup returns null for the home page's search field.
    try (TestApp app = new TestApp(folder)) {
      assertEquals("SimpleTimer", fx(app.stage::getTitle));
      assertEquals("Screens", fx(() -> app.bean(MainScreenController.class).menuScreens.getText()));
      assertNotNull(app.lookup("#baseUrlField"));
      assertNull(app.lookup("#searchTaskField"));
    }
  }

  @Test
  void savedSettingsLastAcrossRestartAndOpenHome() {
    try (TestApp app = new TestApp(folder)) {
      saveSettings(app, "http://localhost:9", "secret");
      assertEquals("Settings saved", fx(() -> app.bean(SettingsController.class).savedInfoLabel.getText()));
      fx(() -> app.bean(MainScreenController.class).showMainPage());
      assertNotNull(app.lookup("#searchTaskField"));
    }
    // A second program on the same folder reopens the same H2 file, so it starts on home and shows
    // the saved values.
    try (TestApp app = new TestApp(folder)) {
      assertNotNull(app.lookup("#searchTaskField"));
      SettingsController settings = app.bean(SettingsController.class);
      fx(() -> app.bean(MainScreenController.class).showSettingsPage());
      assertEquals("http://localhost:9", fx(() -> settings.baseUrlField.getText()));
      assertEquals("secret", fx(() -> settings.tokenField.getText()));
    }
  }

  @Test
  void homeRunsIdleAndTogglesIdleTimeInTotal() throws InterruptedException {
    try (TestApp app = new TestApp(folder)) {
      saveSettings(app, "http://localhost:9", "secret");
      fx(() -> app.bean(MainScreenController.class).showMainPage());
      HomeController home = app.bean(HomeController.class);
      // Before any task starts, the timer is idle and the start button is disabled; the first
      // click on the total label switches to a total that includes idle time and lists it, and the
      // second click hides the list again.
      assertTrue(app.bean(TimerManager.class).isIdle());
      assertTrue(fx(home.startButton::isDisable));
      await(() -> home.totalTimeLabel.getText().equals("00:00:00") && home.trackedTasksListView.getItems().isEmpty());
      fx(() -> home.totalTimeLabelClicked(null));
      await(() -> home.totalTimeLabel.getText().endsWith(" (total)") && !home.trackedTasksListView.getItems().isEmpty());
      fx(() -> home.totalTimeLabelClicked(null));
      await(() -> home.trackedTasksListView.getItems().isEmpty());
    }
  }

  @Test
  void onTopCheckboxSetsTheWindowAlwaysOnTop() {
    try (TestApp app = new TestApp(folder)) {
      saveSettings(app, "http://localhost:9", "secret");
      fx(() -> app.bean(MainScreenController.class).showMainPage());
      // The on-top checkbox is the status bar's last child; the window starts always on top, so
      // the first fire turns this off and the second turns it back on.
      CheckBox onTop = (CheckBox) fx(() -> app.bean(HomeController.class).statusBarRight.getChildren().getLast());
      fx(onTop::fire);
      assertFalse(fx(app.stage::isAlwaysOnTop));
      fx(onTop::fire);
      assertTrue(fx(app.stage::isAlwaysOnTop));
    }
  }

  @Test
  void timerKeepsOneRowPerEntryUpToDate() throws InterruptedException {
    try (TestApp app = new TestApp(folder)) {
      TimerManager timer = app.bean(TimerManager.class);
      TimeEntryRepository rows = app.bean(TimeEntryRepository.class);
      Task task = savedTask(app, "write report");
      // Starting the same task twice across a 1.1-second sleep leaves the timer with more than one
      // entry, and each entry must have exactly one row.
      timer.startTask(task);
      Thread.sleep(1100);
      timer.startTask(task);
      timer.stopTask();
      List<TimerTimeEntry> entries = timer.getTimeEntries();
      assertEquals(entries.size(), rows.count());
      for (TimerTimeEntry entry : entries.subList(0, entries.size() - 1)) {
        TimeEntry row = rows.findById(entry.getId()).orElseThrow();
        // Truncating both sides to milliseconds and comparing instants ignores zone and
        // sub-millisecond differences between the timer's value and the stored one.
        assertEquals(entry.getEndTime().truncatedTo(ChronoUnit.MILLIS).toInstant(), row.getEndTime().truncatedTo(ChronoUnit.MILLIS).toInstant());
      }
      // The entry timed across the sleep lasted about 1.1 s, and the whole-second duration turns
      // that into 1.
      assertEquals(1, rows.findById(entries.get(1).getId()).orElseThrow().getDurationInSeconds());

      // An entry loaded from the database updates its own row.
      TimerTimeEntry loaded = TimerTimeEntry.from(rows.findById(entries.get(1).getId()).orElseThrow());
      // Moving the end five minutes later gives 1 + 300 = 301 s, and the unchanged row count shows
      // that saving updated the loaded row instead of adding one.
      loaded.setEndTime(loaded.getEndTime().plusMinutes(5));
      app.bean(TimeEntryService.class).saveTimerTimeEntries(List.of(loaded));
      assertEquals(entries.size(), rows.count());
      assertEquals(301, rows.findById(loaded.getId()).orElseThrow().getDurationInSeconds());

      // Tasks started from several threads at once, beside the scheduled tick, keep one row each.
      try (ExecutorService threads = Executors.newFixedThreadPool(4)) {
        for (int i = 0; i < 100; i++) {
          threads.execute(() -> timer.startTask(task));
        }
      }
      // The pool's close at the end of the try block waits for all 100 calls, so this count sees
      // every row they made.
      assertEquals(timer.getTimeEntries().size(), rows.count());
    }
  }

  @Test
  void closingSavesTheRunningEntry() throws InterruptedException {
    Long taskId;
    // The first program is closed while the task is still running; the second, on the same folder,
    // must find its entry stored with at least one of the 1.1 seconds.
    try (TestApp app = new TestApp(folder)) {
      taskId = savedTask(app, "write report").getId();
      app.bean(TimerManager.class).startTask(app.bean(TaskRepository.class).findById(taskId).orElseThrow());
      Thread.sleep(1100);
    }
    try (TestApp app = new TestApp(folder)) {
      TimeEntry entry = app.bean(TimeEntryRepository.class).findAll().stream()
          .filter(e -> e.getTask().getId().equals(taskId)).findFirst().orElseThrow();
      assertTrue(entry.getDurationInSeconds() >= 1);
    }
  }
}
