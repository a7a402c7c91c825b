/*
 * Upserts tracker tasks, matching them by tracker setting and task code.
 */
package cz.velvavik.simpletimer.data.tasks.trackerTask;

import cz.velvavik.simpletimer.data.BaseService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TrackerTaskService extends BaseService<TrackerTask, TrackerTaskRepository> {

  private static final Logger LOG = LoggerFactory.getLogger(TrackerTaskService.class);

  public TrackerTaskService(TrackerTaskRepository repository) {
    super(repository);
  }

  /**
   * If a task with the same setting and code exists, the name and status are copied onto the
   * stored entity and that one is saved, so repeated imports update a row instead of adding a
   * duplicate; otherwise the argument is inserted. Returns the instance from save, which may
   * differ from the argument.
   */
  public TrackerTask saveTrackerTask(TrackerTask trackerTask) {
    Optional<TrackerTask> existing = getRepository().findByTrackerSettingAndTaskCode(trackerTask.getTrackerSetting(), trackerTask.getTaskCode());
    if(existing.isPresent()) {
      final TrackerTask existingTask = existing.get();
      existingTask.setName(trackerTask.getName());
      existingTask.setStatus(trackerTask.getStatus());
      trackerTask = existingTask;
    }
    LOG.info("Saving tracker task: {}", trackerTask);
    return getRepository().save(trackerTask);
  }


}
