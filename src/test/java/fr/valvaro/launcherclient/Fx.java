/*
 * Runs test code on the JavaFX thread and waits for it from the test thread. The toolkit is
 * started once, when the class loads, and every helper goes through call, which posts a task with
 * runLater and blocks up to 20 seconds for its result. await repeats call every 50 ms for up to 30
 * seconds. show loads an FXML view into a new stage, and find and dialog look up nodes and open
 * dialogs in what is shown.
 */
package fr.valvaro.launcherclient;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs test steps on the JavaFX thread, started once for all tests.
 */
final class Fx {
    static {
        // Implicit exit is off, so hiding the last test window does not shut the toolkit down for
        // later tests.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    private Fx() {
    }

    /**
     * Must not be called from the JavaFX thread: the task would queue behind the waiting caller
     * and only time out.
     */
    static <T> T call(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        try {
            return future.get(20, TimeUnit.SECONDS);
        } catch (Exception exception) {
            // A task's own exception (as ExecutionException) and a timeout both end here, failing
            // the test with the cause kept.
            throw new AssertionError(exception);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    static void run(Step step) {
        call(() -> {
            step.run();
            return null;
        });
    }

    /**
     * Polls probe on the JavaFX thread until it gives something other than null or false.
     */
    static <T> T await(Callable<T> probe) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < deadline) {
            T value = call(probe);
            // A probe may return a condition or a found object; null and false both mean "not
            // yet".
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
        // fail always throws; its generic return only satisfies the method's type.
        return fail("Timed out");
    }

    static Scene scene(String view) {
        return show(view).<Parent>getRoot().getScene();
    }

    /**
     * Loads a view of the launcher into a new shown stage, as the program does.
     */
    static FXMLLoader show(String view) {
        return call(() -> {
            FXMLLoader loader = new FXMLLoader(HelloApplication.class.getResource(view));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.show();
            return loader;
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T find(Scene scene, String id) {
        // The cast is unchecked, so a node of the wrong type fails with ClassCastException where
        // the caller assigns it.
        return (T) scene.lookup("#" + id);
    }

    /**
     * Dialog windows have a DialogPane as scene root, so the first such window is returned, or
     * null when none is open.
     */
    static DialogPane dialog() {
        return Window.getWindows().stream()
                .map(Window::getScene)
                .filter(scene -> scene != null && scene.getRoot() instanceof DialogPane)
                .map(scene -> (DialogPane) scene.getRoot())
                .findFirst()
                .orElse(null);
    }
}
