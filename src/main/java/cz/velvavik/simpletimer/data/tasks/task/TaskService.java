/*
 * Task lookups beyond plain CRUD: finding or creating the idle task, and listing recently worked
 * tasks by scanning time entries. The idle task's name comes from the message key
 * task.idleTask.name.
 */
package cz.velvavik.simpletimer.data.tasks.task;

import cz.velvavik.simpletimer.common.Messages;
import cz.velvavik.simpletimer.data.BaseService;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntry;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntryRepository;

import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class TaskService extends BaseService<Task, TaskRepository> {

  private static final Logger LOG = LoggerFactory.getLogger(TaskService.class);
  private final Messages messages;
  private final TimeEntryRepository timeEntryRepository;

  public TaskService(TaskRepository repository, final Messages messages, final TimeEntryRepository timeEntryRepository) {
    super(repository);
    this.messages = messages;
    this.timeEntryRepository = timeEntryRepository;
  }

  public Task getIdleTask() {
    // If several tasks carry the idle flag, only the first one returned is used.
    List<Task> byIddleTask = getRepository().findByIdleTask(true);
    if(byIddleTask.isEmpty()) {
      // Create the idle task
      final Task task = new Task();
      task.setIdleTask(true);
      task.setName(messages.get("task.idleTask.name"));
      // Saved at once so later calls find it by the flag instead of creating another.
      getRepository().save(task);
      return task;
    } else {
      return byIddleTask.getFirst();
    }
  }

  /**
   * Loads every time entry sorted by end time descending and filters in memory: keeps entries
   * ending after the cutoff, maps them to tasks, drops missing and idle tasks, removes duplicates
   * by equals and returns at most max. Example: entries ending 10:00 for A, 09:00 for B and 08:00
   * for A with max 2 give [A, B].
   */
  public List<Task> findLatestTasks(int max) {
    // Cutoff is seven days before now; entries ending at or before it are dropped.
    final ChronoZonedDateTime<?> lastWeek = ZonedDateTime.now().minusDays(7);
    // Fetch time entry records from last week sorted descending
    return timeEntryRepository.findAll(Sort.by(Sort.Direction.DESC, "endTime"))
        .stream()
        .filter(e -> e.getEndTime().isAfter(lastWeek))
        .map(TimeEntry::getTask)
        .filter(task -> task != null && !task.isIdleTask())
        .distinct()
        .limit(max)
        .toList();
  }
}
