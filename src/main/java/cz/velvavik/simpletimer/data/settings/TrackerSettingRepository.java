/*
 * Spring Data repository for TrackerSetting, inheriting CRUD and paging from BaseRepository.
 */
package cz.velvavik.simpletimer.data.settings;

import cz.velvavik.simpletimer.data.BaseRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface TrackerSettingRepository extends BaseRepository<TrackerSetting> {
}
