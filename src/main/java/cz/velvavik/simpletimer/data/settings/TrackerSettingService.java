/*
 * Reads and saves tracker settings, treating the first stored row as the active one and keeping it
 * in memory until the next save.
 */
package cz.velvavik.simpletimer.data.settings;

import cz.velvavik.simpletimer.data.BaseService;

import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class TrackerSettingService extends BaseService<TrackerSetting, TrackerSettingRepository> {

  /**
   * Last found first setting; null means not loaded, so an empty table is queried again on every
   * call.
   */
  private TrackerSetting repositoryCache = null;

  public TrackerSettingService(TrackerSettingRepository trackerSettingRepository) {
    super(trackerSettingRepository);
  }

  public void saveTracker(TrackerSetting trackerSetting) {
    getRepository().save(trackerSetting);
    // Cleared after saving so the next getFirstTracker reloads from the repository instead of
    // returning a stale object.
    repositoryCache = null;
  }

  public Optional<TrackerSetting> getFirstTracker() {
    if(repositoryCache != null) {
      return Optional.of(repositoryCache);
    }

    // No sort is given, so "first" is whatever order findAll returns.
    Optional<TrackerSetting> first = getRepository().findAll().stream().findFirst();

    first.ifPresent(trackerSetting -> repositoryCache = trackerSetting);

    return first;
  }
}
