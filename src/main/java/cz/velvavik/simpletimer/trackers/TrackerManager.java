/*
 * Defines what a tracker backend provides: task search, connection testing and work-log upload. It
 * also supplies a default batch upload of unsent time entries. saveWorkLogs stops any running
 * timer, reads every entry not yet sent, then restarts the same task. This means the unsent
 * entries are read while no timer is running.
 */
package cz.velvavik.simpletimer.trackers;

import cz.velvavik.simpletimer.data.settings.TrackerSetting;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntry;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntryRepository;
import cz.velvavik.simpletimer.data.tasks.trackerTask.TrackerTask;
import cz.velvavik.simpletimer.timer.TimerManager;
import cz.velvavik.simpletimer.timer.TimerTimeEntry;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

public interface TrackerManager {

    List<TrackerTask> findTasks(String text);

    /**
     * When all is true, every unsent entry is uploaded; otherwise only entries started before
     * today's system date are. Results of the individual uploads are ignored.
     */
    default void saveWorkLogs(boolean all, TimerManager timerManager) {
        Optional<TimerTimeEntry> currentTimeEntry = timerManager.getCurrentTimeEntry();
        if (currentTimeEntry.isPresent()) {
            timerManager.stopTask();
        }
        List<TimeEntry> bySentToTracker = getTimeEntryRepository().findBySentToTracker(false);
        currentTimeEntry.ifPresent(entry -> timerManager.startTask(entry.getTask()));

        if (all) {
            for (TimeEntry timeEntry : bySentToTracker) {
                uploadTimeEntry(timerManager, timeEntry);
            }
        } else {
            for (TimeEntry timeEntry : bySentToTracker) {
                if (timeEntry.getStartTime().toLocalDate().isBefore(LocalDate.now())) {
                    uploadTimeEntry(timerManager, timeEntry);
                }
            }
        }
    }

    /**
     * Delegates to the implementation's uploadTimeEntry.
     */
    private void uploadTimeEntry(TimerManager timerManager, TimeEntry timeEntry) {
        uploadTimeEntry(timeEntry);
    }

    TimeEntryRepository getTimeEntryRepository();

    boolean uploadTimeEntry(TimeEntry timeEntry);

    record TestStatus(boolean success, String message) {}

    TestStatus testConnection(TrackerSetting setting);

    List<TrackerTask> findTask(String task);

    List<TrackerTask> loadCurrentTasks();
}
