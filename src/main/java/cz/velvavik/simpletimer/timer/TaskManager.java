/*
 * Builds selectable task lists by combining stored tasks with tracker tasks, and resolves typed
 * text to matching tasks. findAll returns stored tasks plus an unsaved Task for each tracker task
 * that no stored task points to; findTasks tries an exact task name, then an exact tracker task
 * name, then a first-word name prefix.
 */
package cz.velvavik.simpletimer.timer;

import cz.velvavik.simpletimer.data.tasks.task.Task;
import cz.velvavik.simpletimer.data.tasks.task.TaskRepository;
import cz.velvavik.simpletimer.data.tasks.task.TaskService;
import cz.velvavik.simpletimer.data.tasks.trackerTask.TrackerTask;
import cz.velvavik.simpletimer.data.tasks.trackerTask.TrackerTaskRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class TaskManager {

  private final TaskService taskService;
  private final TaskRepository taskRepository;
  private final TrackerTaskRepository trackerTaskRepository;

  public TaskManager(TaskService taskService, TaskRepository taskRepository, TrackerTaskRepository trackerTaskRepository) {
    this.taskService = taskService;
    this.taskRepository = taskRepository;
    this.trackerTaskRepository = trackerTaskRepository;
  }

  public List<Task> findAll() {
    final List<Task> allTasks = new ArrayList<>();

    final List<Task> tasks = taskRepository.findAll();
    allTasks.addAll(tasks);

    final List<TrackerTask> trackerTasks = trackerTaskRepository.findAll();
    for(final TrackerTask trackerTask : trackerTasks) {
      // Skipped when any task in the list already references an equal tracker task, compared on
      // setting, code, status and name; since the list grows, two equal tracker tasks produce one
      // task.
      if(allTasks.stream().noneMatch(task -> trackerTask.equals(task.getTrackerTask()))) {
        // Built in memory only; nothing here saves it.
        final Task task = new Task();
        task.setName(trackerTask.getName());
        task.setTrackerTask(trackerTask);
        task.setIdleTask(false);
        allTasks.add(task);
      }
    }
    // Sorted by Task.toString and returned as an unmodifiable list.
    return allTasks.stream().sorted(Comparator.comparing(Task::toString)).toList();
  }

  public List<TaskWrapper> findTasks(String text) {
    // Null and surrounding spaces are removed first, so null or blank input gives an empty list
    // without any query.
    text = StringUtils.trimToEmpty(text);
    if(StringUtils.isBlank(text)) {
      return new ArrayList<>();
    }
    List<TaskWrapper> tasks = new ArrayList<>();
    // Exact stored-task names take priority: any match ends the search.
    final List<Task> byName = taskRepository.findByName(text);
    if(!byName.isEmpty()) {
      // Get exact
      for(Task task : byName) {
        tasks.add(new TaskWrapper(task, task.getTrackerTask()));
      }
      return tasks;
    }
    final List<TrackerTask> trackerTaskByName = trackerTaskRepository.findByName(text);
    if(!trackerTaskByName.isEmpty()) {
      // Get exact
      for(TrackerTask task : trackerTaskByName) {
        // No stored task exists for these, so the wrapper's task is null.
        tasks.add(new TaskWrapper(null, task));
      }
      return tasks;
    }

    // Prefix search only applies to text with a space: the first word is matched
    // case-insensitively against the start of stored task names. Example: "ABC-12 Fix login"
    // searches names starting with "ABC-12". Single-word text with no exact match returns empty.
    if(StringUtils.contains(text, " ")) {
      // first part of name
      String key = StringUtils.split(text, " ")[0];
      final List<Task> byKey = taskRepository.findByNameStartingWithIgnoreCase(key);
      if (!byKey.isEmpty()) {
        for (Task task : byKey) {
          tasks.add(new TaskWrapper(task, task.getTrackerTask()));
        }
        return tasks;
      }
    }
    return tasks;
  }

  /**
   * Pairs a stored task, possibly null, with its tracker task.
   */
  public static class TaskWrapper {
    private Task task;
    private TrackerTask trackerTask;

    boolean existing;
    public TaskWrapper(Task task, TrackerTask trackerTask) {
      this.task = task;
      this.trackerTask = trackerTask;
    }
  }
}
