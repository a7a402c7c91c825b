/*
 * Checks in the background whether a newer release than the running version exists and, if so,
 * offers it in a dialog on the JavaFX thread. checkForUpdates stores the caller's executor and
 * starts a single-thread scheduler that runs checkForUpdatesScheduled. Each run records the date
 * in the static lastCheck, clears the cached newestVersion and asks getNewestVersion for the
 * latest version, which it compares with the injected AppVersion. Dialog choices hand their work
 * to the stored executor, so checkForUpdates must run before any dialog can act. Helpers build the
 * JAR download URL, download a JAR into the app folder, and rewrite the main JAR and version
 * entries of the launcher config file.
 */
package cz.velvavik.simpletimer.common;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpClient.Redirect;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cz.velvavik.simpletimer.common.AppVersion.Version;
import cz.velvavik.simpletimer.common.Utils.OperatingSystem;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AppUpdater {

  private static final Logger LOG = LoggerFactory.getLogger(AppUpdater.class);
  /**
   * Shared by the version fetch and the JAR download. Redirects are followed, except from HTTPS to
   * HTTP, so the download host may forward requests elsewhere but not to a plain connection. The
   * five-minute timeout covers only opening the connection.
   */
  private final static HttpClient HTTP_CLIENT = HttpClient.newBuilder()
      .followRedirects(Redirect.NORMAL)
      .connectTimeout(Duration.ofMinutes(5))
      .build();
  /**
   * Relative to the process working directory, so the config and JAR paths below depend on where
   * the program is started.
   */
  public static final String APP_FOLDER = "./app/";
  public static final String CONFIG_PATH = APP_FOLDER + "SimpleTimer.cfg";

  private final AppVersion appVersion;
  /**
   * Cached result of getNewestVersion; each check resets it to null so the server is asked again.
   */
  private AppVersion.Version newestVersion;
  /**
   * Static, so the date is shared by every instance of this class.
   */
  private static LocalDate lastCheck;
  /**
   * Set by checkForUpdates; dialog button handlers submit their work to it.
   */
  private ExecutorService executor;
  /**
   * The response body at this URL is parsed as a dotted version string such as "1.3.0".
   */
  @Value("${app.update.version-url}")
  private String versionUrl;

  public AppUpdater(AppVersion appVersion) {
    this.appVersion = appVersion;
  }

  public void checkForUpdates(ExecutorService executorService) {
    this.executor = executorService;
    LOG.info("checkForUpdates()");
    var scheduler = Executors.newSingleThreadScheduledExecutor();
    // The first run comes 20 minutes after this call, then 2880 minutes (two days) after each run
    // finishes, because a fixed delay is counted from the end of the previous run.
    scheduler.scheduleWithFixedDelay(this::checkForUpdatesScheduled, 20, 60 * 24 * 2, TimeUnit.MINUTES);
  }

  private void checkForUpdatesScheduled() {
    // A check already made today gives a period of 0 days and is skipped; a check made yesterday
    // gives 1 day and goes ahead.
    if (lastCheck != null && Period.between(lastCheck, LocalDate.now()).getDays() < 1) {
      LOG.info("Skipping check for updates, last check is " + lastCheck);
      return;
    }
    try {
      checkForUpdatesImpl();
    } catch (Exception e) {
      LOG.error("Error checking for updates: {}", e.getMessage(), e);
    }
  }

  private static ExecutorService getExecutorService() {
    return Executors.newSingleThreadExecutor();
  }

  private void checkForUpdatesImpl() {
    // Set before fetching, so a failed fetch still counts as this day's check.
    lastCheck = LocalDate.now();
    // Each check fetches the newest version anew.
    newestVersion = null;
    OperatingSystem operatingSystem = Utils.getOperatingSystem();
    // A default running version (0.0.0, such as an unreplaced placeholder) or an unknown operating
    // system skips the fetch; the download URL depends on the operating system name.
    if (appVersion.isDefault() || operatingSystem == OperatingSystem.UNKNOWN) {
      LOG.info("Skipping update check. App version is {}, operating system: {}", appVersion, operatingSystem);
    } else {
      AppVersion.Version latestVersion = getNewestVersion();
      // When the fetch failed, latestVersion is 0.0.0, which is never newer, so the else branch
      // only logs.
      if (latestVersion.isNewerThan(appVersion.getVersion())) {
        showUpdateDialog(latestVersion);
      } else {
        LOG.info("No updates available. Current version: {}, Latest version: {}", appVersion.getVersion(), latestVersion.getVersionString());
      }
    }
  }

  private void showUpdateDialog(Version latestVersion) {
    // Dialogs must be built and shown on the JavaFX application thread, while this runs on the
    // scheduler thread.
    Platform.runLater(() -> showUpdateDialogImpl(latestVersion));
  }

  private void showUpdateDialogImpl(Version latestVersion) {
    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    alert.setHeaderText("SimpleTimer Update Available");
    alert.setTitle("There is a newer version available: " + latestVersion.getVersionString());
    // Removes the alert's default buttons so only the buttons added below appear.
    alert.getButtonTypes().clear();
    ButtonType downloadInstaller = new ButtonType("Download installer", ButtonBar.ButtonData.APPLY);
    ButtonType showUpdate = new ButtonType("Show update", ButtonBar.ButtonData.OK_DONE);
    alert.getButtonTypes().add(showUpdate);
    alert.getButtonTypes().add(ButtonType.CANCEL);

    // The result is set when the dialog closes and is compared by identity with the ButtonType
    // instances above; the work goes to the executor so the JavaFX thread is not held up.
    alert.resultProperty().addListener((ObservableValue<? extends ButtonType> obs, ButtonType oldValue, ButtonType newValue) -> {
      if (newValue == downloadInstaller) {
        executor.submit(() -> {
          downloadInstaller(latestVersion);
        });
      } else if (newValue == showUpdate) {
        executor.submit(() -> {
          openWebPage(latestVersion);
        });
      }
    });
    // The program's main window owns the alert, so it opens above the always-on-top window.
    Window.getWindows().stream().filter(window -> window instanceof Stage && window.isShowing()).findFirst().ifPresent(alert::initOwner);
    // show() returns at once, unlike showAndWait, which is why the choice is handled by the
    // listener above.
    alert.initModality(Modality.WINDOW_MODAL);
    alert.show();
  }

  private void openWebPage(Version latestVersion) {
    // getJarDownloadInstallerUrl ignores the version and returns the project page.
    Utils.openURL(getJarDownloadInstallerUrl(latestVersion));
  }

  private void downloadInstaller(AppVersion.Version latestVersion) {
    // TODO: Implement download logic for the installer
  }

  /**
   * IOExceptions while reading or writing the config are rethrown unchecked.
   */
  private static void updateConfigFile(Version latestVersion, File updateJar) {
    LOG.info("New version {} downloaded to {}", latestVersion.getVersionString(), updateJar.getAbsolutePath());
    Path configFile = new File(CONFIG_PATH).toPath();
    try {
      String config = Files.readString(configFile, StandardCharsets.UTF_8);
      // (?m) lets ^ match at each line start, so only a line beginning app.mainjar= changes; the
      // escaped $ keeps $APPDIR literal instead of a group reference. Example:
      // app.mainjar=$APPDIR/simpletimer-1.2.0.jar becomes
      // app.mainjar=$APPDIR/simpletimer-1.3.0.jar.
      String newConfig = config.replaceFirst("(?m)^app\\.mainjar=.*", "app.mainjar=\\$APPDIR/" + updateJar.getName());
      // Replaces the first version option up to the next semicolon, e.g.
      // -Djpackage.app-version=1.2.0; becomes 1.3.0; with no match the text stays unchanged.
      newConfig = newConfig.replaceFirst("Djpackage\\.app-version=[^;]+",
          "Djpackage.app-version=" + latestVersion.getVersionString());
      Files.writeString(configFile, newConfig, StandardCharsets.UTF_8);
      LOG.info("Updated configuration file with new version {}", latestVersion.getVersionString());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null when the JAR already exists, the status is not 200, or the transfer fails; the
   * local name has no operating system part, unlike the remote one.
   */
  private File downloadUpdateJar(Version latestVersion) {
    String version = latestVersion.getVersionString();
    String jarFileName = String.format("simpletimer-%s.jar", version);
    Path instalationPath = Path.of(APP_FOLDER).resolve(jarFileName);
    if (Files.exists(instalationPath)) {
      LOG.info("JAR file already exists at {}", instalationPath);
      return null;
    }
    var request = HttpRequest.newBuilder()
        .uri(URI.create(getJarDownloadUrl(latestVersion)))
        .GET()
        .build();
    try {
      // Downloading into a fresh temporary directory keeps a partial or failed download out of the
      // app folder; the file is moved only after a 200 response.
      Path tempFile = Files.createTempDirectory("simpletimer").resolve("update" +  version);
      LOG.info("Downloading JAR file to temporary directory: {}", tempFile);
      // ofFile writes the body whatever the status, hence the check that follows.
      var response = HTTP_CLIENT.send(request,
          BodyHandlers.ofFile(tempFile));
      if (response.statusCode() != 200) {
        LOG.error("Failed to download JAR file: {}", response.statusCode());
        return null;
      }
      LOG.info("JAR file downloaded to {}", tempFile);
      // Without options, move throws FileAlreadyExistsException, an IOException, when the target
      // exists; the catch below then returns null.
      Files.move(response.body(), instalationPath);
      LOG.info("JAR files copied to {}", instalationPath);
      return instalationPath.toFile();
    } catch (IOException | InterruptedException e) {
      LOG.error("Failed to download update with error", e);
      return null;
    }
  }


  private String getJarDownloadUrl(Version latestVersion) {
    String baseUrl = "https://downloads.sourceforge.net/project/simpletimer";
    String operatingSystem = Utils.getOperatingSystem().getSystemName();
    // For version 1.3.0 the URL ends in /1.3.0/simpletimer-<os>-1.3.0.jar, where <os> is the
    // system name.
    String jarFileName = String.format("simpletimer-%s-%s.jar", operatingSystem, latestVersion.getVersionString());
    return String.format("%s/%s/%s", baseUrl, latestVersion.getVersionString(), jarFileName);
  }

  private String getJarDownloadInstallerUrl(Version latestVersion) {
    return "https://sourceforge.net/projects/simpletimer/";
  }


  /**
   * The result is cached until the next check, including the fallback. A failed fetch or an error
   * status yields 0.0.0, which is never newer than anything, so no dialog is shown.
   */
  public AppVersion.Version getNewestVersion() {
    if (newestVersion == null) {
      // Fetch the latest version from the server
      var request = HttpRequest.newBuilder()
          .uri(URI.create(versionUrl))
          .GET()
          .build();
      try {
        var response = HTTP_CLIENT.send(request, BodyHandlers.ofString());
        if (response.statusCode() != 200) {
          LOG.error("Failed to fetch version: {}", response.statusCode());
          newestVersion = appVersion.getDefaultVersion();
          return newestVersion;
        }
        // Trimming drops a trailing newline, so "1.3.0\n" parses as 1.3.0.
        String versionString = response.body().trim();
        // parse does not validate; a non-numeric part fails later in compareTo, and
        // checkForUpdatesScheduled catches that exception.
        newestVersion = Version.parse(versionString);
      } catch (IOException | InterruptedException e) {
        LOG.error("Failed to fetch version with error: {}", e.getMessage());
        newestVersion = appVersion.getDefaultVersion();
      }
    }
    return newestVersion;
  }
}
