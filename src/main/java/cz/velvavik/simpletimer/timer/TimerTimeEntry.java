package cz.velvavik.simpletimer.timer;

import cz.velvavik.simpletimer.data.tasks.task.Task;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntry;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The timer's time entry in memory. Its parent stands for the stored row: none until the entry is
 * first turned into a TimeEntry, the entry itself once it has a row.
 */
public class TimerTimeEntry {

  private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

  private TimeEntry timeEntry;
  private ZonedDateTime startTime;
  private ZonedDateTime endTime;
  private Task task;

  /**
   * An entry of a stored row, so saving it updates that row.
   */
  public static TimerTimeEntry from(TimeEntry timeEntry) {
    final TimerTimeEntry entry = new TimerTimeEntry();
    entry.setStartTime(timeEntry.getStartTime());
    entry.setEndTime(timeEntry.getEndTime());
    entry.setTask(timeEntry.getTask());
    entry.timeEntry = timeEntry;
    return entry;
  }

  /**
   * A new row for this entry; the entry becomes its own parent, and the row's id, given when it is
   * saved, is then the parent's id.
   */
  public TimeEntry toTimeEntry() {
    timeEntry = new TimeEntry(startTime, endTime, task);
    return timeEntry;
  }

  public TimerTimeEntry getParent() {
    return timeEntry == null ? null : this;
  }

  public Long getId() {
    return timeEntry == null ? null : timeEntry.getId();
  }

  public ZonedDateTime getStartTime() {
    return startTime;
  }

  public void setStartTime(ZonedDateTime startTime) {
    this.startTime = startTime;
  }

  public ZonedDateTime getEndTime() {
    return endTime;
  }

  public void setEndTime(ZonedDateTime endTime) {
    this.endTime = endTime;
  }

  public Task getTask() {
    return task;
  }

  public void setTask(Task task) {
    this.task = task;
  }

  public long getDurationInSeconds() {
    return Duration.between(startTime, endTime).toSeconds();
  }

  /**
   * For example, 3725 s gives "01:02:05".
   */
  public String getDurationString() {
    final long seconds = getDurationInSeconds();
    return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
  }

  @Override
  public String toString() {
    return startTime.format(TIME_FORMAT) + " - " + endTime.format(TIME_FORMAT) + "  " + task + "  " + getDurationString();
  }
}
