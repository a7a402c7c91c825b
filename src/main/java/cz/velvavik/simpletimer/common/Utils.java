package cz.velvavik.simpletimer.common;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {

  private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

  private Utils() {
  }

  /**
   * Whether the time falls on today's date in the system default zone.
   */
  public static boolean isToday(ZonedDateTime time) {
    return time.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now());
  }

  public static OperatingSystem getOperatingSystem() {
    final String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (name.startsWith("windows")) {
      return OperatingSystem.WINDOWS;
    } else if (name.startsWith("mac")) {
      return OperatingSystem.MAC;
    } else if (name.startsWith("linux")) {
      return OperatingSystem.LINUX;
    }
    return OperatingSystem.UNKNOWN;
  }

  /**
   * Opens the address in the desktop's browser, or through xdg-open where AWT cannot browse.
   */
  public static void openURL(String url) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI.create(url));
      } else {
        new ProcessBuilder("xdg-open", url).start();
      }
    } catch (IOException e) {
      LOG.error("Failed to open {}: {}", url, e.getMessage());
    }
  }

  /**
   * The system name is the part of the download file name that names the operating system.
   */
  public enum OperatingSystem {
    WINDOWS("windows"),
    MAC("mac"),
    LINUX("linux"),
    UNKNOWN("unknown");

    private final String systemName;

    OperatingSystem(String systemName) {
      this.systemName = systemName;
    }

    public String getSystemName() {
      return systemName;
    }
  }
}
