/*
 * JPA entity for a task imported from an external tracker, linked to the TrackerSetting it came
 * from and holding its code, name and normalized status. Status maps free-text tracker status
 * names onto three values.
 */
package cz.velvavik.simpletimer.data.tasks.trackerTask;

import cz.velvavik.simpletimer.data.BaseEntity;
import cz.velvavik.simpletimer.data.settings.TrackerSetting;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@Entity
public class TrackerTask extends BaseEntity {

  /**
   * No-argument constructor required by JPA.
   */
  public TrackerTask() {}

  /**
   * Many tracker tasks share one setting; the foreign key column is tracker_setting_id.
   */
  @ManyToOne
  @JoinColumn(name = "tracker_setting_id")
  private TrackerSetting trackerSetting;

  private String taskCode;
  private Status status;
  private String name;

  public enum Status {
    NEW(List.of("new", "todo", "to-do")),
    IN_PROGRESS(List.of("in progress", "in-progress", "doing")),
    CLOSED(List.of("closed", "done", "completed", "resolved"));

    /**
     * Lower-case aliases, compared ignoring case with the tracker's status text.
     */
    private final List<String> names;

    Status(List<String> names) {
      this.names = names;
    }

    /**
     * Returns the first status with an alias equal to the text ignoring case; unknown text or null
     * falls back to NEW. Example: "Done" gives CLOSED, "Blocked" gives NEW.
     */
    public static Status fromString(String statusName) {
      return Stream.of(values())
          .filter(status -> status.names.stream().anyMatch(name -> name.equalsIgnoreCase(statusName)))
          .findFirst()
          .orElse(NEW);
    }
  }

  /**
   * Maps a tracker issue: the key becomes taskCode and the summary becomes name.
   */
  public TrackerTask(String issueKey, String issueSummary, Status status, TrackerSetting trackerSetting) {
    this.taskCode = issueKey;
    this.name = issueSummary;
    this.status = status;
    this.trackerSetting = trackerSetting;
  }

  public TrackerSetting getTrackerSetting() {
    return trackerSetting;
  }

  public void setTrackerSetting(TrackerSetting trackerSetting) {
    this.trackerSetting = trackerSetting;
  }

  public String getTaskCode() {
    return taskCode;
  }

  public void setTaskCode(String taskCode) {
    this.taskCode = taskCode;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return "TrackerTask{" +
        "id=" + getId() +
        ", trackerSetting=" + trackerSetting +
        ", taskCode='" + taskCode + '\'' +
        ", status=" + status +
        ", name='" + name + '\'' +
        '}';
  }

  /**
   * Equality uses setting, code, status and name, not the id, so a stored copy and a fetched one
   * with a changed name or status are unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TrackerTask that)) return false;
    return Objects.equals(trackerSetting, that.trackerSetting) && Objects.equals(taskCode, that.taskCode) && status == that.status && Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields as equals, so changing any of them while the object sits in a
    // hash set loses it there.
    return Objects.hash(trackerSetting, taskCode, status, name);
  }
}
