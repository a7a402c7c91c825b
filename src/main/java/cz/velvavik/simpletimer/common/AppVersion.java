/*
 * Holds the running version injected from app.version and a Version type that splits dotted
 * strings and compares them part by part as integers. A missing, empty, "null" or unreplaced
 * placeholder value parses to a single 0, which equals 0.0.0, so isDefault reports it.
 */
package cz.velvavik.simpletimer.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AppVersion {
  private static final Logger LOG = LoggerFactory.getLogger(AppVersion.class);

  public static final String APP_VERSION_PLACEHOLDER = "@version@";
  private final Version version;
  /**
   * Doubles as the update checker's fallback when the newest version cannot be fetched.
   */
  private final Version defaultVersion = Version.parse("0.0.0");

  public AppVersion(@Value("${app.version}") String version) {
    this.version = Version.parse(version);
  }

  public Version getVersion() {
    return version;
  }

  public boolean isDefault() {
    // equals goes through compareTo, so a parsed "0" counts as default.
    return version.equals(defaultVersion);
  }

  public Version getDefaultVersion() {
    return defaultVersion;
  }


  public static class Version implements Comparable<Version> {

    /**
     * Parts stay as strings and are turned into numbers only when compared.
     */
    List<String> parts = new ArrayList<>();

    public static Version parse(String version) {
      LOG.info("parsing version {}", version);
      Version v = new Version();
      if (version == null || version.isEmpty() ||  "null".equals(version)
          || APP_VERSION_PLACEHOLDER.equals(version)) {
        LOG.info("Version not set");
        v.parts.add("0");
      } else {
        // The dot is escaped because split takes a regex; "1.10.2" gives 1, 10, 2.
        String[] split = version.split("\\.");
        v.parts.addAll(Arrays.asList(split));
      }
      return v;
    }

    @Override
    public int compareTo(Version other) {
      // Missing trailing parts count as 0, so 1.2 equals 1.2.0; numeric comparison makes 1.10
      // newer than 1.9.
      int maxLength = Math.max(this.parts.size(), other.parts.size());
      for (int i = 0; i < maxLength; i++) {
        String thisPart = i < this.parts.size() ? this.parts.get(i) : "0";
        String otherPart = i < other.parts.size() ? other.parts.get(i) : "0";
        // A non-numeric part such as "2-beta" throws NumberFormatException here.
        int comparison = Integer.compare(Integer.parseInt(thisPart), Integer.parseInt(otherPart));
        if (comparison != 0) {
          return comparison;
        }
      }
      return 0;
    }

    public boolean isNewerThan(Version other) {
      return this.compareTo(other) > 0;
    }

    @Override
    public String toString() {
      return String.join(".", parts);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof Version) {
        return ((Version) obj).compareTo(this) == 0;
      }
      return false;
    }

    public String getVersionString() {
      return String.join(".", parts);
    }
  }

  @Override
  public String toString() {
    return Objects.toString(getVersion());
  }
}
