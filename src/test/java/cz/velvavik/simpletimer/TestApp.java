package cz.velvavik.simpletimer;

import cz.velvavik.simpletimer.ui.UiApp;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Stage;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program as UiApp does: its Spring context on a database in the given folder, then
 * the stage handed to it on the JavaFX thread. Closing closes the context on the JavaFX thread.
 */
public class TestApp implements AutoCloseable {

  static {
    Platform.startup(() -> {});
    Platform.setImplicitExit(false);
  }

  public final ConfigurableApplicationContext context;
  public final Stage stage;

  public TestApp(Path folder, String... arguments) {
    context = new SpringApplicationBuilder(SimpleTimerApplication.class)
        .headless(false)
        .run(Stream.concat(Stream.of("--spring.datasource.url=jdbc:h2:file:" + folder.resolve("simpletimer")), Stream.of(arguments))
            .toArray(String[]::new));
    stage = fx(() -> {
      Stage stage = new Stage();
      context.publishEvent(new UiApp.StageReadyEvent(stage));
      return stage;
    });
  }

  public <T> T bean(Class<T> type) {
    return context.getBean(type);
  }

  public Node lookup(String selector) {
    return fx(() -> stage.getScene().lookup(selector));
  }

  public static <T> T fx(Callable<T> action) {
    CompletableFuture<T> result = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        result.complete(action.call());
      } catch (Throwable e) {
        result.completeExceptionally(e);
      }
    });
    return result.join();
  }

  public static void fx(Runnable action) {
    fx(() -> {
      action.run();
      return null;
    });
  }

  /**
   * Waits up to ten seconds for the condition, checked on the JavaFX thread.
   */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
    while (!fx(condition::getAsBoolean)) {
      if (System.nanoTime() > end) {
        throw new AssertionError("condition not met in time");
      }
      Thread.sleep(100);
    }
  }

  @Override
  public void close() {
    fx(() -> {
      context.close();
      stage.hide();
    });
  }
}
