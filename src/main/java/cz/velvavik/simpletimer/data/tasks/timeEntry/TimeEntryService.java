/*
 * Persists time entries and loads one day's entries. A timer entry is inserted as a new row, or,
 * when its parent is already stored, its times are written onto the parent row by the bulk update.
 */
package cz.velvavik.simpletimer.data.tasks.timeEntry;

import cz.velvavik.simpletimer.data.BaseService;
import cz.velvavik.simpletimer.timer.TimerTimeEntry;

import jakarta.transaction.Transactional;

import java.time.ZonedDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TimeEntryService extends BaseService<TimeEntry, TimeEntryRepository> {

  private static final Logger LOG = LoggerFactory.getLogger(TimeEntryService.class);

  public TimeEntryService(TimeEntryRepository repository) {
    super(repository);
  }

  public void saveTimeEntries(List<TimeEntry> entries) {
    getRepository().saveAll(entries);
  }

  @Transactional
  public void saveTimerTimeEntries(List<TimerTimeEntry> entries) {
    for(final TimerTimeEntry timerTimeEntry : entries) {
      final TimerTimeEntry parent = timerTimeEntry.getParent();
      // A parent without an id has not been stored yet, so the entry is inserted as its own row.
      if(parent == null || parent.getId() == null) {
        final TimeEntry timeEntry = timerTimeEntry.toTimeEntry();
        getRepository().save(timeEntry);
      } else {
        // Update the already persisted entry
        getRepository().update(timerTimeEntry.getParent().getId(), timerTimeEntry.getStartTime(), timerTimeEntry.getEndTime());
      }
    }
  }

  /**
   * For a day at 14:30:12.250 the range is 00:00:00 to 23:59:59.999999999 in that zone.
   */
  public List<TimeEntry> loadTimeEntriesForDay(ZonedDateTime day) {
    // Both bounds keep the zone of day; entries starting exactly at either bound are included
    // because Between is inclusive.
    return getRepository().
        findByStartTimeBetween(day.withHour(0).withMinute(0).withSecond(0).withNano(0), day.withHour(23).withMinute(59).withSecond(59).withNano(999_999_999));
  }
}
