/*
 * Root window controller. On init it shows the home view when the first tracker setting has a
 * non-blank base URL, and the settings view otherwise, then sets the menu texts from Messages.
 * Views are loaded through AbstractController.loadView and placed in the centre of the root
 * BorderPane, so init(Stage) must have stored the stage first.
 */
package cz.velvavik.simpletimer.ui.controllers;

import cz.velvavik.simpletimer.common.Messages;
import cz.velvavik.simpletimer.data.settings.TrackerSetting;
import cz.velvavik.simpletimer.data.settings.TrackerSettingService;
import cz.velvavik.simpletimer.ui.SpringFXMLoader;

import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MainScreenController extends AbstractController {

    private static final Logger LOG = LoggerFactory.getLogger(MainScreenController.class);

    private final TrackerSettingService trackerSettingService;

    @FXML
    public MenuItem menuSettingsItem;
    @FXML
    public MenuItem menuHomeItem;
    @FXML
    private BorderPane rootPane;
    @FXML
    public Menu menuScreens;

    public MainScreenController(Messages msg, SpringFXMLoader loader, TrackerSettingService trackerSettingService) {
        super(msg, loader);
        this.trackerSettingService = trackerSettingService;
    }

    @FXML
    public void showMainPage() {
        // Example: no tracker, or a tracker whose base URL is empty or only whitespace, leads to
        // the settings view.
        Optional<TrackerSetting> firstTracker = trackerSettingService.getFirstTracker();
        if (firstTracker.isPresent() && StringUtils.isNotBlank(firstTracker.get().getBaseUrl())) {
            setCenterView("/fxml/home-view.fxml");
        } else {
            setCenterView("/fxml/settings-view.fxml");
        }
    }

    @FXML
    public void showSettingsPage() {
        LOG.info("clickMenu settings");
        setCenterView("/fxml/settings-view.fxml");
    }

    /**
     * Only logs; navigation goes through showMainPage and showSettingsPage.
     */
    @FXML
    public void clickMenu(ActionEvent actionEvent) {
        LOG.info("clickMenu");
    }

    @Override
    public void init() {
        LOG.info("Init MainScreenController");
        // The view is set before the menu texts; both need the FXML fields already injected.
        showMainPage();

        // init texts
        menuScreens.setText(msg.get("ui.main.menu.screens.title"));
        menuSettingsItem.setText(msg.get("ui.main.menu.screens.settings"));
        menuHomeItem.setText(msg.get("ui.main.menu.screens.home"));

    }

    /**
     * Loads the given FXML view and sets it as the central view.
     *
     * @param fileName the resource path of the FXML view
     */
    private void setCenterView(String fileName) {
        // If loading fails, loadView has already logged the error and returns null, and
        // setCenter(null) leaves the centre empty.
        Node view = loadView(fileName);
        rootPane.setCenter(view);
    }

}
