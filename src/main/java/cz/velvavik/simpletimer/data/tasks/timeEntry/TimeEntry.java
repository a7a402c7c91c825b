/*
 * Persistent record of one timed span of a task, which also records whether the span has been
 * uploaded to the tracker.
 */
package cz.velvavik.simpletimer.data.tasks.timeEntry;

import cz.velvavik.simpletimer.data.BaseEntity;
import cz.velvavik.simpletimer.data.tasks.task.Task;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.time.Duration;
import java.time.ZonedDateTime;

@Entity
public class TimeEntry extends BaseEntity {

  private ZonedDateTime startTime;
  private ZonedDateTime endTime;

  @ManyToOne
  @JoinColumn(name = "task_id")
  private Task task;

  /**
   * False for a new entry until something sets it; the upload tests read it to tell sent entries
   * from unsent ones.
   */
  private boolean sentToTracker;

  /**
   * Leaves every field null, so the duration cannot be computed until both times are set.
   */
  public TimeEntry() {}

  public TimeEntry(ZonedDateTime startTime, ZonedDateTime endTime, Task task) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.task = task;
  }

  public ZonedDateTime getStartTime() {
    return startTime;
  }

  public ZonedDateTime getEndTime() {
    return endTime;
  }

  public Task getTask() {
    return task;
  }

  public boolean isSentToTracker() {
    return sentToTracker;
  }

  public void setSentToTracker(boolean sentToTracker) {
    this.sentToTracker = sentToTracker;
  }

  /**
   * Whole seconds, cut toward zero: 10:00:00 to 10:01:40.9 gives 100, and an end before the start
   * gives a negative count.
   */
  public long getDurationInSeconds() {
    return Duration.between(startTime, endTime).toSeconds();
  }
}
