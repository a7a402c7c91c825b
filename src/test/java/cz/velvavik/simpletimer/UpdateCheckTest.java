/*
 * Checks that AppUpdater reads the newest version from a release site, served by the JDK's
 * jwebserver on a free local port from stubs/release-site, and that it is newer than the app's own
 * version. After the server is stopped, a second app with the same folder and URL must fall back
 * to 0.0.0, which is not newer.
 */
package cz.velvavik.simpletimer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.velvavik.simpletimer.common.AppUpdater;
import cz.velvavik.simpletimer.common.AppVersion;

import java.io.BufferedReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {

  @TempDir
  Path folder;

  @Test
  void newestVersionComesFromTheReleaseSiteAndFallsBackWhenItIsDown() throws Exception {
    Path site = Path.of("stubs/release-site").toAbsolutePath();
    int port;
    // Binding to port 0 and closing the socket at once picks a free port for jwebserver to take.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String url = "--app.update.version-url=http://127.0.0.1:" + port + "/version.txt";
    Process releaseSite = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jwebserver").toString(),
        "-b", "127.0.0.1", "-p", String.valueOf(port), "-d", site.toString())
        .redirectErrorStream(true)
        .start();
    try (BufferedReader output = releaseSite.inputReader(); TestApp app = new TestApp(folder, url)) {
      // jwebserver prints a line starting with "URL" once it listens, so reading until then keeps
      // the app from asking too early.
      while (!output.readLine().startsWith("URL")) {
        // wait until it serves
      }
      AppVersion.Version newest = app.bean(AppUpdater.class).getNewestVersion();
      assertEquals(Files.readString(site.resolve("version.txt")).trim(), newest.getVersionString());
      assertTrue(newest.isNewerThan(app.bean(AppVersion.class).getVersion()));
    } finally {
      releaseSite.destroy();
      // Waiting for the process to end makes sure the port is closed, so the second app's request
      // fails and takes the fallback.
      releaseSite.waitFor();
    }
    try (TestApp app = new TestApp(folder, url)) {
      AppVersion.Version newest = app.bean(AppUpdater.class).getNewestVersion();
      assertEquals("0.0.0", newest.getVersionString());
      assertFalse(newest.isNewerThan(app.bean(AppVersion.class).getVersion()));
    }
  }
}
