package DTC;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class DTCApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        // The view receives this application instance as its owner before the main frame is shown.
        show(new DTCView(this));
    }

    /**
     * Leaves the specified window as it is; no extra configuration is applied.
     */
    @Override
    protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of DTCApp
     */
    public static DTCApp getApplication() {
        // This returns the instance created by launch.
        return Application.getInstance(DTCApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // launch creates the single DTCApp instance and then calls startup, which builds the main
        // view.
        launch(DTCApp.class, args);
    }
}
