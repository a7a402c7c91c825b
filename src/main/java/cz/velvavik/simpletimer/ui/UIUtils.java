/*
 * Static helper that returns the height of the screen holding a stage's window.
 */
package cz.velvavik.simpletimer.ui;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class UIUtils {

    private UIUtils() {
    }

    public static double getScreenHeight(Stage stage) {
        return getScreenBounds(stage).getHeight();
    }

    private static Rectangle2D getScreenBounds(Stage stage) {
        Window window = stage.getScene().getWindow();
        // Takes the first screen overlapping the window's rectangle. It uses full bounds rather
        // than visual bounds, and the stage must already have a scene.
        return Screen.getScreensForRectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight())
                .get(0)
                .getBounds();
    }
}
