package cz.velvavik.simpletimer.timer;

import cz.velvavik.simpletimer.data.tasks.task.Task;
import cz.velvavik.simpletimer.data.tasks.task.TaskService;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntryService;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
/**
 * Responsible for starting and stopping tasks.
 * Using scheduler for counting time.
 */
public class TimerManager {

  private static final Logger LOG = LoggerFactory.getLogger(TimerManager.class);

  private static final long MAX_IDLE_TIME = TimeUnit.MINUTES.toMillis(10);
  private static final long SAVE_INTERVAL = TimeUnit.SECONDS.toMillis(30);

  private final TimeEntryService timeEntryService;
  private final TaskService taskService;
  private final List<TimerTimeEntry> timeEntries = new ArrayList<>();
  private final Set<TimerTimeEntry> unsavedTimeEntries = new HashSet<>();
  private TimerTimeEntry currentTimeEntry;
  private ZonedDateTime lastSaveTime = ZonedDateTime.now();
  private Task defaultIdleTask;

  /**
   * The idle task must be loaded before startTask. Today's entries are loaded first so the new
   * idle entry is appended to them.
   */
  public TimerManager(TimeEntryService timeEntryService, TaskService taskService) {
    this.timeEntryService = timeEntryService;
    this.taskService = taskService;
    // Load the default idle task
    this.defaultIdleTask = this.taskService.getIdleTask();

    // Load existing data to be displayed
    loadTimeEntries();
    // Start the idle task as the default one
    startTask(defaultIdleTask);
  }

  /**
   * Replaces the in-memory list with today's entries from the database.
   */
  private void loadTimeEntries() {
    timeEntries.clear();
    timeEntries.addAll(timeEntryService.loadTimeEntriesForDay(ZonedDateTime.now()).stream().map(TimerTimeEntry::from).toList());
  }

  /**
   * This is basically the timer. By firing events every X milliseconds it does the job.
   * The current time entry is updated or a new time entry is started.
   * After specified amount of time (see SAVE_INTERVAL) the time entries are saved to DB.
   */
  @Scheduled(fixedRate = 500, initialDelay = 500, timeUnit = TimeUnit.MILLISECONDS)
  public synchronized void runTask() {
    ZonedDateTime now = ZonedDateTime.now();
    ZonedDateTime lastEnd = currentTimeEntry.getEndTime();
    // A gap of more than ten minutes since the last tick starts a fresh entry for the same task
    // instead of stretching the old one.
    if (Duration.between(lastEnd, now).toMillis() > MAX_IDLE_TIME) {
      // Start a new time entry for the same task
      Task task = currentTimeEntry.getTask();
      LOG.debug("Creating new time entry because of idle timeout");
      createNewTimeEntry(now, task);
    } else if(lastEnd.getDayOfMonth() != now.getDayOfMonth()) {
      // The day has changed, we have to save data for the currently ending day and load for the new one
      ZonedDateTime midnight = now.truncatedTo(ChronoUnit.DAYS);
      currentTimeEntry.setEndTime(midnight);
      unsavedTimeEntries.add(currentTimeEntry);
      saveTimeEntries();
      loadTimeEntries();
      // Goes on with the same task from midnight, so the new day gets its own entry.
      createNewTimeEntry(midnight, currentTimeEntry.getTask());
    } else {
      // Update the current time entry
      currentTimeEntry.setEndTime(now);
      unsavedTimeEntries.add(currentTimeEntry);
    }

    // check if we should save existing unsaved data to the DB
    if (Duration.between(lastSaveTime, now).toMillis() > SAVE_INTERVAL) {
      // Ticks run every 500 ms, but entries are flushed only after 30 seconds have passed.
      lastSaveTime = now;
      saveTimeEntries();
    }
  }

  /**
   * Copies the pending set, then clears it. An entry changed again later is re-added and saved on
   * the next flush.
   */
  private void saveTimeEntries() {
    LOG.info("Saving time entries");
    List<TimerTimeEntry> toSave = new ArrayList<>(unsavedTimeEntries);
    unsavedTimeEntries.clear();
    timeEntryService.saveTimerTimeEntries(toSave);
  }

  /**
   * New entries start with zero length and are marked unsaved immediately.
   */
  private void createNewTimeEntry(ZonedDateTime now, Task task) {
    currentTimeEntry = new TimerTimeEntry();
    currentTimeEntry.setStartTime(now);
    currentTimeEntry.setEndTime(now);
    currentTimeEntry.setTask(task);
    timeEntries.add(currentTimeEntry);
    unsavedTimeEntries.add(currentTimeEntry);
  }

  public synchronized List<TimerTimeEntry> getTimeEntries() {
    return new ArrayList<>(timeEntries);
  }

  /**
   * Closes the running entry at now, opens a new one and saves both at once. This and the other
   * public methods are synchronized, because the scheduled tick and the screens call them from
   * different threads.
   */
  public synchronized void startTask(Task task) {
    LOG.info("Starting task {}", task.getName());
    if(currentTimeEntry != null) {
      // Save the end time
      currentTimeEntry.setEndTime(ZonedDateTime.now());
      // Save current entry only if there is any
      unsavedTimeEntries.add(currentTimeEntry);
    }
    // Start new currentTimeEntry with provided task
    createNewTimeEntry(ZonedDateTime.now(), task);

    // Make action persistent
    saveTimeEntries();
  }

  public void stopTask() {
    startTask(defaultIdleTask);
  }

  /**
   * Relies on Task equality with the idle task loaded at construction.
   */
  public synchronized boolean isIdle() {
    return currentTimeEntry.getTask().equals(defaultIdleTask);
  }

  public synchronized Optional<TimerTimeEntry> getCurrentTimeEntry() {
    return Optional.ofNullable(currentTimeEntry);
  }
}
