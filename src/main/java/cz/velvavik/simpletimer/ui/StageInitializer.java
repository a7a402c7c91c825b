package cz.velvavik.simpletimer.ui;

import cz.velvavik.simpletimer.common.Messages;

import java.awt.SplashScreen;
import java.io.IOException;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * The StageInitializer class is responsible for setting up and configuring
 * the primary stage of the JavaFX application. It encapsulates the process of initializing
 * the primary interface and showing the stage to the user.
 * <p>
 * This class listens for the `StageReadyEvent` and loads the main screen layout
 * from the FXML file. It also sets the application title, icon, and keeps the stage always on top.
 * After the initialization of the JavaFX stage, the splash screen is closed if
 * it is displayed, in order to transition to the main application window.
 * <p>
 * Note: This class implements `ApplicationListener` to execute additional logic upon receiving the
 * `StageReadyEvent` application event.
 * <p>
 * If the FXML file cannot be loaded, an error is logged and a RuntimeException is thrown.
 */
@Component
public class StageInitializer implements ApplicationListener<UiApp.StageReadyEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StageInitializer.class);
    private final String applicationTitle;
    private final Messages msg;
    private final SpringFXMLoader loader;

    public StageInitializer(
            @Value("${spring.application.ui.title}") String applicationTitle,
            Messages msg,
            SpringFXMLoader loader) {
        this.applicationTitle = applicationTitle;
        this.msg = msg;
        this.loader = loader;
    }

    @Override
    public void onApplicationEvent(UiApp.StageReadyEvent event) {
        Stage stage = event.getStage();
        try {
            // The main screen opens at 800 by 600. A load failure is logged and rethrown
            // unchecked, which stops the stage from being shown.
            stage.setScene(new Scene(loader.<Parent>load("/fxml/main-screen.fxml", stage), 800, 600));
        } catch (IOException e) {
            LOGGER.error(msg.get("error.noScene"), e);
            throw new RuntimeException(e);
        }
        // The icon is read from the classpath root.
        Image icon = new Image(getClass().getResourceAsStream("/branding/icons/icon.png"));
        stage.getIcons().add(icon);
        stage.setTitle(applicationTitle);
        // The window stays above other windows.
        stage.setAlwaysOnTop(true);
        // The splash is closed just before show, so there is no gap with neither window visible.
        closeSplashScreen();
        stage.show();
    }

    private static void closeSplashScreen() {
        // Close the splash screen before the main stage is shown
        SplashScreen splash = SplashScreen.getSplashScreen();
        // getSplashScreen returns null when the application was started without a splash image.
        if (splash != null) {
            splash.close();
        }
    }
}
