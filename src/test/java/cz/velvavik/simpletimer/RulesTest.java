/*
 * Unit checks of two pure rules: parsing and comparing versions, and mapping tracker status names.
 */
package cz.velvavik.simpletimer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.velvavik.simpletimer.common.AppVersion;
import cz.velvavik.simpletimer.common.AppVersion.Version;
import cz.velvavik.simpletimer.data.tasks.trackerTask.TrackerTask.Status;

import org.junit.jupiter.api.Test;

class RulesTest {

  @Test
  void versionsCompareByNumberAndAnUnsetVersionIsTheDefault() {
    // Parts compare as numbers, so 10 beats 9, although comparing "1.10" and "1.9" as text would
    // not.
    assertTrue(Version.parse("1.10").isNewerThan(Version.parse("1.9")));
    assertEquals(Version.parse("1.2"), Version.parse("1.2.0"));
    // The placeholder version counts as the default, and a real number does not.
    assertTrue(new AppVersion(AppVersion.APP_VERSION_PLACEHOLDER).isDefault());
    assertFalse(new AppVersion("1.0.0").isDefault());
  }

  @Test
  void trackerStatusNamesMapIgnoringCaseAndUnknownOnesAreNew() {
    assertEquals(Status.CLOSED, Status.fromString("Done"));
    assertEquals(Status.IN_PROGRESS, Status.fromString("IN PROGRESS"));
    // Names with no match fall back to NEW, and so does null.
    assertEquals(Status.NEW, Status.fromString("Backlog"));
    assertEquals(Status.NEW, Status.fromString(null));
  }
}
