/*
 * Repository for tracker tasks: one task per setting and code, looked up as an Optional, and exact
 * names that may match several tasks.
 */
package cz.velvavik.simpletimer.data.tasks.trackerTask;

import cz.velvavik.simpletimer.data.BaseRepository;
import cz.velvavik.simpletimer.data.settings.TrackerSetting;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public interface TrackerTaskRepository extends BaseRepository<TrackerTask> {
  /**
   * Spring Data throws if more than one row matches the pair.
   */
  Optional<TrackerTask> findByTrackerSettingAndTaskCode(TrackerSetting trackerSetting, String taskCode);
  List<TrackerTask> findByName(String name);
}
