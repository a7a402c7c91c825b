/*
 * Base for screen controllers. init(Stage) stores the window and then calls the subclass's init(),
 * and loadView loads an FXML view for that window through the shared loader.
 */
package cz.velvavik.simpletimer.ui.controllers;

import cz.velvavik.simpletimer.common.Messages;
import cz.velvavik.simpletimer.ui.SpringFXMLoader;

import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractController {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractController.class);

    protected Messages msg;
    protected final SpringFXMLoader loader;
    protected Stage stage;

    public AbstractController(Messages msg, SpringFXMLoader loader) {
        this.msg = msg;
        this.loader = loader;
    }

    public void init(Stage stage) {
        this.stage = stage;
        this.init();
    }

    public abstract void init();

    /**
     * Needs init(Stage) to have run first. Any exception from loading is logged under the
     * "error.noScene" message and gives a null result.
     */
    public <T> T loadView(String fxmlPath) {
        try {
            return this.loader.load(fxmlPath, this.stage);
        } catch (Exception e) {
            LOG.error(msg.get("error.noScene"), e);
            return null;
        }
    }



}
