/*
 * Backs a settings screen for a single tracker connection. init fills the form from the first
 * stored tracker setting, or fills only the fetch query when none exists. Both button handlers
 * copy the form into one shared TrackerSetting before testing or saving it. The test runs off the
 * UI thread and reports into the info label. A save persists at once and reloads tasks in the
 * background only when a connection field differs from the last snapshot, so init must run before
 * either handler.
 */
package cz.velvavik.simpletimer.ui.controllers;

import cz.velvavik.simpletimer.common.Messages;
import cz.velvavik.simpletimer.common.ThreadService;
import cz.velvavik.simpletimer.data.settings.TrackerSetting;
import cz.velvavik.simpletimer.data.settings.TrackerSettingService;
import cz.velvavik.simpletimer.trackers.JiraTrackerManager;
import cz.velvavik.simpletimer.trackers.TrackerManager;
import cz.velvavik.simpletimer.ui.SpringFXMLoader;

import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SettingsController extends AbstractController
{
	private static final Logger LOG = LoggerFactory.getLogger(SettingsController.class);

	private final TrackerSettingService trackerSettingService;
	private final JiraTrackerManager trackerManager;

	/**
	 * Compared against by saveSettings; these stay null until init runs, and String.equals(null)
	 * is false, so a save before init would always reload tasks.
	 */
	private String originalBaseUrl;
	private String originalUsername;
	private String originalToken;
	private String originalFetchUrl;

	@FXML
	public TextField nameField;
	@FXML
	public TextField descriptionField;
	@FXML
	public TextField baseUrlField;
	@FXML
	public TextField usernameField;
	@FXML
	public PasswordField tokenField;
	@FXML
	public TextField fetchUrlField;
	@FXML
	public Label savedInfoLabel;

	/**
	 * Shared object that fillSettings overwrites and both handlers pass on; it starts empty, and
	 * init swaps in the stored setting when one exists.
	 */
	TrackerSetting trackerSetting = new TrackerSetting();

	public SettingsController(final Messages msg, final SpringFXMLoader loader, final TrackerSettingService trackerSettingService, final JiraTrackerManager trackerManager)
	{
		super(msg, loader);
		this.trackerSettingService = trackerSettingService;
		this.trackerManager = trackerManager;
	}

	@Override
	public void init()
	{
		final Optional<TrackerSetting> optFirstTracker = trackerSettingService.getFirstTracker();
		if (optFirstTracker.isPresent())
		{
			final TrackerSetting first = optFirstTracker.get();
			nameField.setText(first.getName());
			descriptionField.setText(first.getDescription());
			baseUrlField.setText(first.getBaseUrl());
			usernameField.setText(first.getUsername());
			tokenField.setText(first.getToken());
			fetchUrlField.setText(first.getFetchUrl());
			// Keeping the loaded instance means later saves hand that same object to saveTracker
			// instead of the empty default.
			trackerSetting = first;
		}
		else
		{
			// With nothing stored, only the fetch query gets a starting value; the other fields
			// keep whatever text the view gave them.
			fetchUrlField.setText(JiraTrackerManager.DEFAULT_JQL);
		}

		// Snapshot of the connection fields as shown when the screen opened, and again after each
		// save; saveSettings compares against these to decide whether tasks must be reloaded. Name
		// and description are left out because they don't affect fetching.
		rememberConnectionFields();
	}

	@FXML
	public void testConnection(final ActionEvent actionEvent)
	{
		// Copying first lets the test use unsaved edits; it also changes the shared setting, so a
		// later save starts from these values.
		fillSettings();
		// The test runs through ThreadService, so a slow tracker doesn't freeze the window; the label
		// is then updated on the JavaFX application thread.
		ThreadService.execute(() ->
		{
			final TrackerManager.TestStatus testStatus = trackerManager.testConnection(trackerSetting);
			Platform.runLater(() ->
			{
				if (testStatus.success())
				{
					savedInfoLabel.setText(msg.get("ui.screen.settings.info.test.success"));
					savedInfoLabel.setStyle("-fx-background-color: #5ddd5d; -fx-text-fill: white;");
				}
				else
				{
					savedInfoLabel.setText(msg.get("ui.screen.settings.info.test.error") + ": " + testStatus.message());
					savedInfoLabel.setStyle("-fx-background-color: red; -fx-text-fill: white;");
				}
			});
		});
	}

	@FXML
	public void saveSettings(final ActionEvent actionEvent)
	{
		// The form is copied before saving, and the confirmation label is set right after
		// saveTracker returns.
		fillSettings();
		trackerSettingService.saveTracker(trackerSetting);
		savedInfoLabel.setText(msg.get("ui.screen.settings.info.saved"));
		savedInfoLabel.setStyle("-fx-background-color: #5ddd5d; -fx-text-fill: white;");

		// Reload tasks only when connection-related settings changed
		if (!baseUrlField.getText().equals(originalBaseUrl) ||
				!usernameField.getText().equals(originalUsername) ||
				!tokenField.getText().equals(originalToken) ||
				!fetchUrlField.getText().equals(originalFetchUrl))
		{
			// For example, editing only the name leaves all four fields equal to the snapshot, so
			// no reload is started.
			ThreadService.execute(trackerManager::loadCurrentTasks);
		}
		// The saved values are the ones later saves compare against.
		rememberConnectionFields();
	}

	private void rememberConnectionFields()
	{
		originalBaseUrl = baseUrlField.getText();
		originalUsername = usernameField.getText();
		originalToken = tokenField.getText();
		originalFetchUrl = fetchUrlField.getText();
	}

	/**
	 * Copies every form field, name and description included, into the shared setting; callers
	 * rely on it running before the setting is used.
	 */
	private void fillSettings()
	{
		trackerSetting.setName(nameField.getText());
		trackerSetting.setDescription(descriptionField.getText());
		trackerSetting.setBaseUrl(baseUrlField.getText());
		trackerSetting.setUsername(usernameField.getText());
		trackerSetting.setToken(tokenField.getText());
		trackerSetting.setFetchUrl(fetchUrlField.getText());
	}
}
