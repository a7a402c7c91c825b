/*
 * Repository for time entries with a bulk update of start and end times and derived finders by
 * start-time range and by the sent-to-tracker flag.
 */
package cz.velvavik.simpletimer.data.tasks.timeEntry;

import cz.velvavik.simpletimer.data.BaseRepository;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TimeEntryRepository extends BaseRepository<TimeEntry> {
  @Modifying
  @Query("UPDATE TimeEntry t SET t.startTime = :start, t.endTime = :end WHERE t.id = :id")
  void update(@Param("id") Long id, @Param("start") ZonedDateTime parentStart, @Param("end") ZonedDateTime parentEnd);

  /**
   * Between is inclusive at both ends.
   */
  List<TimeEntry> findByStartTimeBetween(ZonedDateTime start, ZonedDateTime end);

  List<TimeEntry> findBySentToTracker(boolean sentToTracker);
}
