package cz.velvavik.simpletimer;

import cz.velvavik.simpletimer.ui.UiApp;

import javafx.application.Application;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the JavaFX application, which in turn starts this Spring Boot application.
 */
@SpringBootApplication
@EnableScheduling
public class SimpleTimerApplication {

  public static void main(String[] args) {
    Application.launch(UiApp.class, args);
  }
}
