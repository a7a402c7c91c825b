/*
 * Starts the stub tracker as a separate Java process and waits for its first line of output, then
 * reads the rest in the background and keeps every worklog line it prints; close ends the process.
 */
package cz.velvavik.simpletimer;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs stubs/JiraStub.java on a free loopback port for user alice with token secret, over a copy
 * of stubs/jira-issues.tsv, and collects the worklogs it prints.
 */
public class JiraStubServer implements AutoCloseable {

  public final Path issues;
  public final String baseUrl;
  public final List<String> worklogs = new CopyOnWriteArrayList<>();
  private final Process process;

  public JiraStubServer(Path folder) throws IOException {
    issues = Files.copy(Path.of("stubs/jira-issues.tsv"), folder.resolve("jira-issues.tsv"));
    int port;
    // Binding port 0 makes the system pick a free port, and closing the socket frees that port for
    // the stub to bind.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/JiraStub.java", String.valueOf(port), "alice", "secret", issues.toString())
        .redirectErrorStream(true)
        .start();
    BufferedReader output = process.inputReader();
    String first = output.readLine();
    // Reading the first line blocks until the stub prints something, so the constructor returns
    // only after the stub reports listening, and throws otherwise.
    if (first == null || !first.contains("listening")) {
      throw new IllegalStateException("Jira stand-in did not start: " + first);
    }
    // A daemon thread drains the remaining output, so it does not keep the JVM running.
    Thread reader = new Thread(() -> output.lines().filter(line -> line.startsWith("worklog ")).forEach(worklogs::add));
    reader.setDaemon(true);
    reader.start();
    baseUrl = "http://127.0.0.1:" + port;
  }

  @Override
  public void close() {
    process.destroy();
  }
}
