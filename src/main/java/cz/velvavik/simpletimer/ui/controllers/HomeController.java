/*
 * Drives the timer screen. A search field filters the local task list in a popup, and picking a
 * task there (by Enter, double-click or a latest-task button) saves it as the current task and
 * starts the TimerManager on it. A scheduler posts runPeriodicTask to the JavaFX thread every 500
 * ms to refresh the running entry, today's entries and the day total, and to queue the work-log
 * upload once per date. Tracker calls and task loading run on a ten-thread executor and return to
 * the JavaFX thread through Platform.runLater. init needs the FXML fields and the stage set first;
 * close and destroy stop the executor, timer and scheduler.
 */
package cz.velvavik.simpletimer.ui.controllers;

import cz.velvavik.simpletimer.common.AppUpdater;
import cz.velvavik.simpletimer.common.Messages;
import cz.velvavik.simpletimer.common.Utils;
import cz.velvavik.simpletimer.data.settings.TrackerSettingService;
import cz.velvavik.simpletimer.data.tasks.task.Task;
import cz.velvavik.simpletimer.data.tasks.task.TaskRepository;
import cz.velvavik.simpletimer.data.tasks.task.TaskService;
import cz.velvavik.simpletimer.data.tasks.timeEntry.TimeEntryService;
import cz.velvavik.simpletimer.timer.TaskManager;
import cz.velvavik.simpletimer.timer.TimerManager;
import cz.velvavik.simpletimer.timer.TimerTimeEntry;
import cz.velvavik.simpletimer.trackers.JiraTrackerManager;
import cz.velvavik.simpletimer.ui.SpringFXMLoader;
import cz.velvavik.simpletimer.ui.UIUtils;

import jakarta.annotation.PreDestroy;

import java.io.Closeable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.StatusBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HomeController extends AbstractController implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(HomeController.class);

    private final TrackerSettingService trackerSettingService;
    private final JiraTrackerManager trackerManager;
    private final TimeEntryService timeEntryService;
    private final TimerManager timerManager;
    private final TaskManager taskManager;

    private final TaskService taskService;
    private final TaskRepository taskRepository;
    private final AppUpdater appUpdater;

    /**
     * Shared by the update check, task loading, tracker searches and both work-log uploads. close
     * stops it with shutdownNow, which interrupts jobs still running.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * Task picked by the user, empty until the first pick; startCurrentTask and runPeriodicTask
     * read it.
     */
    private Optional<Task> currentTask = Optional.empty();
    /**
     * Compared with today in runPeriodicTask, and set to today each time an upload is queued
     * there.
     */
    private LocalDate lastUploadedEntriesDate = LocalDate.now().minusDays(1);
    /**
     * Toggled by clicking the total-time label. When true, idle-task entries count in both the
     * tracked list and the total, and the total shows a "(total)" suffix.
     */
    private AtomicBoolean displayTotalTime = new AtomicBoolean(false);
    /**
     * Bound to statusLabel, so it is only changed through setStatus on the JavaFX thread.
     */
    private final SimpleStringProperty statusText = new SimpleStringProperty("Ready");

    @FXML
    public FlowPane latestTasks;
    @FXML
    public StatusBar statusBar;
    /**
     * Built in code rather than injected; initStatusBar puts it on the left of the status bar.
     */
    public Label totalTimeLabel = new Label("00:00:00");

    @FXML
    public Label currentTaskLabel;
    @FXML
    public Label timerLabel;
    @FXML
    public TextField searchTaskField;

    @FXML
    public ListView<Task> taskListView;
    @FXML
    public ListView<TimerTimeEntry> trackedTasksListView;
    @FXML
    public Button startButton;

    /**
     * Created in init, so it is null before then, which destroy checks.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Full local task list that the search filters; loadTasksToList replaces its contents.
     */
    public List<Task> allTasks = new ArrayList<>();
    public Popup taskSearchPopup;
    /**
     * statusLabel and statusBarRight are built in initStatusBar and hidden while the window is not
     * focused.
     */
    public Label statusLabel;
    public HBox statusBarRight;

    public HomeController(Messages msg, SpringFXMLoader loader, TrackerSettingService trackerSettingService, JiraTrackerManager trackerManager, TimeEntryService timeEntryService, TimerManager timerManager, TaskManager taskManager, TaskService taskService, TaskRepository taskRepository, AppUpdater appUpdater) {
        super(msg, loader);
        this.trackerSettingService = trackerSettingService;
        this.trackerManager = trackerManager;
        this.timeEntryService = timeEntryService;
        this.timerManager = timerManager;
        this.taskManager = taskManager;
        this.taskService = taskService;
        this.taskRepository = taskRepository;
        this.appUpdater = appUpdater;
    }

    @Override
    public void init() {
        // Order matters: initTaskSearch creates the popup the listeners use, and initStatusBar
        // creates statusBarRight and statusLabel before the focus listener can touch them.
        initTaskSearch();

        appUpdater.checkForUpdates(executor);
        // The start button stays disabled until a task is picked; startTask(Task) enables it.
        if (currentTask.isEmpty()) {
            startButton.setDisable(true);
        }

        initStatusBar();

        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // First run after 500 ms, then every 500 ms. The scheduler thread only posts the work, so
        // all control updates happen on the JavaFX thread.
        this.scheduler.scheduleAtFixedRate(() -> Platform.runLater(this::runPeriodicTask), 500, 500, TimeUnit.MILLISECONDS);

        // setManaged(false) also drops the hidden controls from layout, so they take no space
        // while the window is unfocused.
        stage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            statusBarRight.setVisible(newValue);
            statusBarRight.setManaged(newValue);
            statusLabel.setVisible(newValue);
            statusLabel.setManaged(newValue);
        });

        // load tasks into the search list
        loadTasksToList();
    }

    /**
     * Wires the search field to the popup list: typing filters, focus opens and closes the popup,
     * and keys move the selection or start a task.
     */
    private void initTaskSearch() {
        taskListView.setOnMouseClicked(this::taskListViewClickedListener);
        // The list never takes focus, so the field keeps it and its key handler drives selection.
        taskListView.setFocusTraversable(false);
        taskSearchPopup = new Popup();
        // Adding taskListView here takes it out of its FXML parent, since a JavaFX node has only
        // one parent; from now on it shows only inside the popup.
        taskSearchPopup.getContent().add(taskListView);
        Platform.runLater(() -> setTaskViewVisible(false));
        searchTaskField.setOnMouseClicked(e -> setTaskViewVisible(true));

        // add listener to search for tasks
        searchTaskField.setPromptText(msg.get("ui.screen.home.label.taskSearch.prompt"));
        // Each edit refilters locally without asking the tracker, reopens the popup and hands
        // focus back to the field.
        searchTaskField.textProperty().addListener((observable, oldValue, newValue) -> {
            searchingTextAction(newValue, false);
            setTaskViewVisible(true);
            Platform.runLater(() -> searchTaskField.requestFocus());
        });

        searchTaskField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            setTaskViewVisible(newValue);
            // Only on gaining focus: the current task is selected if there is one, else the first
            // item of a non-empty list.
            if (newValue && !oldValue) {
                currentTask.ifPresentOrElse(t -> taskListView.getSelectionModel().select(t), () -> {
                    if (!taskListView.getItems().isEmpty()) {
                        taskListView.getSelectionModel().selectFirst();
                    }
                });
            }
        });
        // Ctrl+Enter searches again with a tracker lookup, and plain Enter starts the selected
        // task, if any, and closes the popup. Up and Down stay within bounds: with no selection
        // the index is -1, so Down selects item 0 and Up does nothing, and on the last of 3 items
        // (index 2) Down does nothing.
        searchTaskField.setOnKeyPressed(event -> {
            int selectedIndex = taskListView.getSelectionModel().getSelectedIndex();
            switch (event.getCode()) {
                case ENTER:
                    if (event.isControlDown()) {
                        searchingTextAction(searchTaskField.getText(), true);
                    } else {
                        Task selectedTask = taskListView.getSelectionModel().getSelectedItem();
                        if (selectedTask != null) {
                            startTask(selectedTask);
                        }
                        setTaskViewVisible(false);
                    }
                    break;
                case DOWN:
                    if (selectedIndex < taskListView.getItems().size() - 1) {
                        int nextItem = selectedIndex + 1;
                        taskListView.getSelectionModel().select(nextItem);
                        taskListView.scrollTo(nextItem);
                    }
                    break;
                case UP:
                    if (selectedIndex > 0) {
                        int previousItem = selectedIndex - 1;
                        taskListView.getSelectionModel().select(previousItem);
                        taskListView.scrollTo(previousItem);
                    }
                    break;
            }
        });
    }

    /**
     * Shows the popup just under the search field, in screen coordinates and as wide as the field,
     * or hides it.
     */
    private void setTaskViewVisible(Boolean newValue) {
        if (newValue) {
            double x = searchTaskField.localToScreen(0, 0).getX();
            double y = searchTaskField.localToScreen(0, searchTaskField.getHeight()).getY();
            // set width to same as searchTaskField
            taskListView.setMinWidth(searchTaskField.getWidth());
            taskListView.setMaxWidth(searchTaskField.getWidth());
            int defaultHeight = 250;
            // Keeps the list above the screen's bottom edge. With a screen height of 1080 and the
            // field's bottom at y = 900, the height is min(250, 180) = 180.
            double height = Math.min(defaultHeight, UIUtils.getScreenHeight(stage) - y);
            taskListView.setPrefHeight(height);
            taskListView.setMaxHeight(height);
            // Auto-fix is off so the popup stays exactly at x, y; auto-hide closes it on a click
            // outside.
            taskSearchPopup.setAutoFix(false);
            taskSearchPopup.setAutoHide(true);
            taskSearchPopup.show(stage, x, y);
        } else {
            taskSearchPopup.hide();
        }
    }

    /**
     * Puts the load, upload and always-on-top controls on the right of the status bar, and the
     * total time and status text on the left.
     */
    private void initStatusBar() {
        // Clear the status bar text
        statusBar.setText("");

        Button loadTasksButton = new Button(msg.get("ui.screen.home.label.loadtasks"));
        loadTasksButton.setTooltip(new Tooltip(msg.get("ui.screen.home.label.loadtasks.tooltip")));
        loadTasksButton.setOnAction(this::loadTasks);

        Button saveWorkLogsButton = new Button(msg.get("ui.screen.home.label.uploadWorkLogs"));
        saveWorkLogsButton.setTooltip(new Tooltip(msg.get("ui.screen.home.label.uploadWorkLogs.tooltip")));
        saveWorkLogsButton.setOnAction(this::saveWorkLogs);

        CheckBox onTopCheckbox = new CheckBox(msg.get("ui.screen.home.label.onTop"));
        // The box is checked before the listener is added, so this line does not change the stage;
        // only later toggles call setAlwaysOnTop.
        onTopCheckbox.setSelected(true);
        onTopCheckbox.setTooltip(new Tooltip(msg.get("ui.screen.home.label.onTop.tooltip")));
        onTopCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            stage.setAlwaysOnTop(newValue);
        });
        statusBarRight = new HBox(5, loadTasksButton, saveWorkLogsButton, onTopCheckbox);
        statusBar.getRightItems().add(statusBarRight);

        statusLabel = new Label();
        statusLabel.textProperty().bind(this.statusText);
        this.totalTimeLabel.setOnMouseClicked(this::totalTimeLabelClicked);
        // Put the total time and status labels on the left side of the status bar
        statusBar.getLeftItems().addAll(new HBox(5, this.totalTimeLabel, statusLabel));

    }

    /**
     * Only a double click with a selected item starts the task; single clicks just select.
     */
    private void taskListViewClickedListener(MouseEvent mouseEvent) {
        if (mouseEvent.getClickCount() == 2) {
            Task selectedTask = taskListView.getSelectionModel().getSelectedItem();
            if (selectedTask != null) {
                LOG.info("Double-clicked on task: {}", selectedTask.getName());
                startTask(selectedTask);
                setTaskViewVisible(false);
            }
        }
    }

    /**
     * currentTask is set before startCurrentTask, which reads it; the task is also saved through
     * the repository first.
     */
    private void startTask(Task selectedTask) {
        currentTask = Optional.of(selectedTask);
        taskRepository.save(selectedTask);
        startButton.setDisable(false);
        startCurrentTask();
    }

    private void loadTasksToList() {
        // The lookup runs on the executor. The list and allTasks are then replaced with the
        // result on the JavaFX thread, and the latest-task buttons are rebuilt.
        executor.execute(() -> {
            // This local list shadows the allTasks field, hence this.allTasks inside the runLater
            // block.
            List<Task> allTasks = taskManager.findAll();
            Platform.runLater(() -> {
            taskListView.getItems().clear();
            this.allTasks.clear();
        this.allTasks.addAll(allTasks);
        taskListView.getItems().addAll(this.allTasks);
        loadLatestTasks();
            });
        });
    }

    /**
     * After the tracker load, loadTasksToList queues a second executor job to reread the local
     * tasks.
     */
    @FXML
    public void loadTasks(ActionEvent actionEvent) {
        // The tracker is asked on the executor, so a slow tracker doesn't freeze the window.
        executor.execute(() -> {
            trackerManager.loadCurrentTasks();
            loadTasksToList();
        });
    }

    @FXML
    public void onTrackedTaskSelected(MouseEvent mouseEvent) {
    }

    @FXML
    public void onSearchedTaskSelected(MouseEvent mouseEvent) {
    }

    @FXML
    public void totalTimeLabelClicked(MouseEvent mouseEvent) {
        // Takes effect at the next periodic refresh, within about 500 ms.
        displayTotalTime.set(!displayTotalTime.get());
    }

    /**
     * Start/pause toggle for the start button. A running timer is stopped and the button shows the
     * start text; an idle timer resumes currentTask.
     */
    public void startTask(MouseEvent mouseEvent) {
        if (!timerManager.isIdle()) {
            timerManager.stopTask();
            startButton.setText(msg.get("ui.screen.home.label.start"));
        } else {
            startCurrentTask();
        }
    }

    private void startCurrentTask() {
        currentTask.ifPresent(timerManager::startTask);
        startButton.setText(msg.get("ui.screen.home.label.pause"));
        // Moves the current task's button to the front of the latest-tasks row.
        currentTask.ifPresent(currentTask -> {
            // remove existing task from the list
            latestTasks.getChildren().stream()
                    .filter(node -> (node instanceof Button) && ((Button) node).getText().equals(currentTask.getName()))
                    .findFirst()
                    .ifPresent(node -> latestTasks.getChildren().remove(node));
            // Buttons are matched by their text, so a task whose name equals an existing button's
            // text replaces that button.
            latestTasks.getChildren().add(0, createLatestTaskButton(currentTask));
            // keep at most 10 tasks
            if (latestTasks.getChildren().size() > 10) {
                // Example: with 10 buttons and a new name, adding gives 11, and remove(10, 11)
                // drops the last one.
                latestTasks.getChildren().remove(10, latestTasks.getChildren().size());
            }
        });
    }

    /**
     * Paused state: when the timer's entry is the idle task and a task was picked, the picked task
     * shows in grey with the paused text and the idle duration. With no task picked, only the task
     * label text changes.
     */
    private void runPeriodicTask() {
        LOG.debug("getting current time entry");
        timerManager.getCurrentTimeEntry().ifPresent(timeEntry -> {
            if (timeEntry.getTask().isIdleTask()) {
                if (currentTask.isPresent()) {
                    currentTaskLabel.setText(currentTask.get().toString());
                    timerLabel.setText(msg.get("ui.screen.home.label.paused", timeEntry.getDurationString()));
                    currentTaskLabel.setTextFill(Color.GREY);
                    timerLabel.setTextFill(Color.GREY);
                } else {
                    currentTaskLabel.setText(timeEntry.getTask().toString());
                }
            } else {
                // Any other entry shows its task in blue and its running duration in black.
                currentTaskLabel.setText(timeEntry.getTask().toString());
                timerLabel.setText(timeEntry.getDurationString());
                currentTaskLabel.setTextFill(Color.BLUE);
                timerLabel.setTextFill(Color.BLACK);
            }
        });

        // refresh list
        trackedTasksListView.getItems().setAll(timerManager.getTimeEntries().stream()
                .filter(e -> displayTotalTime.get() ? true : (e.getTask() == null || !e.getTask().isIdleTask()))
                .filter(e -> Utils.isToday(e.getStartTime())).toList());

        // True once per date change, and on the first run because of the initial value. The upload
        // runs on the executor, so a slow tracker doesn't freeze the window.
        if (!lastUploadedEntriesDate.isEqual(LocalDate.now())) {
            executor.execute(() -> trackerManager.saveWorkLogs(false, timerManager));
            // Set right after queuing, so later ticks on the same date do not queue again, even
            // while the upload is still running.
            lastUploadedEntriesDate = LocalDate.now();
        }
        // Uses the same filters as the list: only entries from today, with idle-task entries left
        // out unless displayTotalTime is set; entries with no task always count.
        long totalSeconds = timerManager.getTimeEntries().stream()
                .filter(e -> displayTotalTime.get() ? true : (e.getTask() == null || !e.getTask().isIdleTask()))
                .filter(e -> Utils.isToday(e.getStartTime()))
                .mapToLong(TimerTimeEntry::getDurationInSeconds).reduce(0, Long::sum);
        // Example: 3725 seconds give 1 hour, 2 minutes and 5 seconds, shown as 01:02:05. Hours are
        // not wrapped at 24, so 100 hours or more print with three digits.
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = (totalSeconds % 60);

        // Format and set the text
        totalTimeLabel.setText(String.format("%02d:%02d:%02d%s", hours, minutes, seconds, displayTotalTime.get() ? " (total)" : ""));
    }

    /**
     * Spring calls this on shutdown: the running task is stopped and the scheduler closed; the
     * executor is stopped separately in close.
     */
    @PreDestroy
    public void destroy() {
        LOG.info("Destroying HomeController");
        timerManager.stopTask();
        if (this.scheduler != null) {
            this.scheduler.close();
        }
    }

    /**
     * Case-insensitive substring match on each task's toString over allTasks. With Ctrl+Enter the
     * tracker lookup is queued first, but its results show only when loadTasksToList later refills
     * the list.
     */
    public void searchingTextAction(String searchedText, boolean loadRemoteTasks) {
        String text = StringUtils.trimToEmpty(searchedText);
        // Blank or null text, after trimming, empties the list.
        if (text.isEmpty()) {
            taskListView.getItems().clear();
        } else {
            if (loadRemoteTasks) {
                loadRemoteTasks(text);
            }
            List<Task> filteredTasks = new ArrayList<>();
            for (Task task : allTasks) {
                if (task.toString().toLowerCase().contains(text.toLowerCase())) {
                    filteredTasks.add(task);
                }
            }
            // Fallback when nothing matched and the text has a space. For "fix login page" the key
            // is "fix ": a task shown as "fix header" is offered, and if it has a tracker task, so
            // is a new unsaved Task named "login page" on that tracker task.
            if (filteredTasks.isEmpty() && StringUtils.contains(text, " ")) {
                // search for tasks with same first word
                String key = StringUtils.split(text, " ")[0] + " ";
                allTasks.stream()
                        .filter(task -> task.toString().toLowerCase().startsWith(key.toLowerCase()))
                        .forEach(task -> {
                            filteredTasks.add(task);
                            // also offer a new task named by the rest of the search text on the same tracker task
                            if (task.getTrackerTask() != null) {
                                Task newTask = new Task();
                                newTask.setName(StringUtils.substringAfter(text, key));
                                newTask.setTrackerTask(task.getTrackerTask());
                                filteredTasks.add(newTask);
                            }
                        });
            }
            taskListView.getItems().setAll(filteredTasks);
        }
    }

    private void loadRemoteTasks(String text) {
        // findTasks runs on the executor, so a slow tracker doesn't freeze the window, but
        // loadTasksToList returns at once. So "Search finished." can appear before the list is
        // refilled.
        executor.execute(() -> {
            setStatus("Searching for tasks from tracker...");
            trackerManager.findTasks(text);
            loadTasksToList();
            setStatus("Search finished.");
        });
    }

    /**
     * Runs on the JavaFX thread from loadTasksToList and rebuilds the row from the ten tasks
     * taskService returns. The local list shadows the FlowPane field, hence this.latestTasks.
     */
    private void loadLatestTasks() {
        latestTasks.getChildren().clear();
        setStatus("Loading latest tasks...");
        List<Task> latestTasks = taskService.findLatestTasks(10);
        for (Task latestTask : latestTasks) {
            Button button = createLatestTaskButton(latestTask);
            this.latestTasks.getChildren().add(button);
        }
        setStatus("Latest tasks loaded successfully.");
    }

    /**
     * Clicking the button makes its task current and starts the timer, which also moves the button
     * to the front.
     */
    private Button createLatestTaskButton(Task latestTask) {
        Button button = new Button(latestTask.getName());
        button.setPadding(new Insets(2));
        button.setBorder(null);
        button.setOnAction(event -> {
            startTask(latestTask);
        });
        return button;
    }

    private void setStatus(String s) {
        // Also called from the executor pool; the bound status label changes on the JavaFX thread.
        Platform.runLater(() -> statusText.setValue(s));
        LOG.info(s);
    }

    /**
     * true is passed here and false by the daily upload in runPeriodicTask. Only RuntimeException
     * is caught, so an Error ends the job without a status update.
     */
    public void saveWorkLogs(ActionEvent actionEvent) {
        // This runs on the executor pool; the status is set before and after the upload, or tells
        // of the failure.
        executor.execute(() -> {
            setStatus("Saving work logs...");
            try {
                trackerManager.saveWorkLogs(true, timerManager);
                setStatus("Work logs saved successfully.");
            } catch (RuntimeException e) {
                LOG.error("Saving work logs failed", e);
                setStatus("Saving work logs failed.");
            }
        });
    }

    /**
     * shutdownNow interrupts running executor jobs and drops queued ones, such as a pending
     * tracker upload.
     */
    @Override
    @PreDestroy
    public void close() {
        this.executor.shutdownNow();
    }
}
