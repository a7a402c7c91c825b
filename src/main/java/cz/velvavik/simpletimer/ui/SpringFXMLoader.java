package cz.velvavik.simpletimer.ui;

import cz.velvavik.simpletimer.common.Messages;
import cz.velvavik.simpletimer.ui.controllers.AbstractController;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * SpringFXMLoader is a @Component class that is responsible for loading FXML files with Spring Dependency Injection.
 * It uses JavaFX's FXMLLoader with controllers created as Spring beans.
 * If the controller is an AbstractController, it is initialized with the associated Stage.
 * The loaded FXML root is then returned.
 * <p>
 * This class is marked with @Component annotation which allows it to be managed by the Spring IoC container.
 */
@Component
public class SpringFXMLoader {

    private final ApplicationContext applicationContext;
    private final Messages msg;

    public SpringFXMLoader(ApplicationContext applicationContext, Messages msg) {
        this.applicationContext = applicationContext;
        this.msg = msg;
    }

    /**
     * Controllers come from the Spring context, so FXML controllers are beans with their
     * dependencies injected. The resource bundle resolves %key texts in the FXML.
     */
    public <T> T load(String fxmlPath, Stage stage) throws IOException {
        // A leading "/" in fxmlPath resolves from the classpath root, and the stream is closed
        // once loading ends.
        try (InputStream fxmlStream = getClass().getResourceAsStream(fxmlPath)) {
            FXMLLoader loader = new FXMLLoader();
            BeanFactory beanFactory = Objects.requireNonNull(applicationContext);
            loader.setControllerFactory(beanFactory::getBean);
            loader.setResources(msg.getResourceBundle());
            T loaded = loader.load(fxmlStream);
            Object controller = loader.getController();
            // init runs only after load, when the FXML fields of the controller are already
            // filled.
            if (controller instanceof AbstractController) {
                ((AbstractController) controller).init(stage);
            }
            return loaded;
        }
    }
}
