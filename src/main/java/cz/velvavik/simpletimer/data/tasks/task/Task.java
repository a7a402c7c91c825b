package cz.velvavik.simpletimer.data.tasks.task;

import cz.velvavik.simpletimer.data.BaseEntity;
import cz.velvavik.simpletimer.data.tasks.trackerTask.TrackerTask;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

@Entity
public class Task extends BaseEntity {

  private String name;
  private boolean idleTask;

  @ManyToOne
  @JoinColumn(name = "tracker_task_id")
  private TrackerTask trackerTask;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isIdleTask() {
    return idleTask;
  }

  public void setIdleTask(boolean idleTask) {
    this.idleTask = idleTask;
  }

  public TrackerTask getTrackerTask() {
    return trackerTask;
  }

  public void setTrackerTask(TrackerTask trackerTask) {
    this.trackerTask = trackerTask;
  }

  /**
   * The text shown and searched in the task list: "ABC-1 fix login" for a task on tracker task
   * ABC-1, the plain name otherwise.
   */
  @Override
  public String toString() {
    return trackerTask == null ? name : trackerTask.getTaskCode() + " " + name;
  }
}
