package cz.velvavik.simpletimer.ui;

import cz.velvavik.simpletimer.SimpleTimerApplication;

import javafx.application.Application;
import javafx.stage.Stage;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The JavaFX application: starts the Spring context, hands it the primary stage and closes it on
 * exit.
 */
public class UiApp extends Application {

    private ConfigurableApplicationContext context;

    @Override
    public void init() {
        // Not headless: StageInitializer asks AWT for the splash screen.
        context = new SpringApplicationBuilder(SimpleTimerApplication.class)
                .headless(false)
                .run(getParameters().getRaw().toArray(new String[0]));
    }

    @Override
    public void start(Stage stage) {
        context.publishEvent(new StageReadyEvent(stage));
    }

    /**
     * Closing the context stops and saves the running task; the exit then ends the threads that are
     * still scheduled.
     */
    @Override
    public void stop() {
        context.close();
        System.exit(0);
    }

    public static class StageReadyEvent extends ApplicationEvent {

        public StageReadyEvent(Stage stage) {
            super(stage);
        }

        public Stage getStage() {
            return (Stage) getSource();
        }
    }
}
