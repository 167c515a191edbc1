/*
 * Starts a LaunchTask on its own thread with the given MIDlet, screen and strings, and keeps the
 * callback where the task can read it through getListener.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class TaskLauncher {
    private Callback listener;

    public TaskLauncher() {
        listener = null;
    }

    public final void launch(MIDlet midlet, Displayable displayable, String message, String description, String suggestion, String helpAddress,
                             int debugLevel, Callback listener) {
        // The listener is stored before the thread starts, so the task can see it.
        this.listener = listener;

        LaunchTask launchTask = new LaunchTask(this);
        launchTask.midlet = midlet;
        launchTask.displayable = displayable;
        // The parameters map to differently named fields: message to serviceCode, description to
        // portal, suggestion to keyword, helpAddress to orderId and debugLevel to delaySeconds.
        launchTask.serviceCode = message;
        launchTask.portal = description;
        launchTask.keyword = suggestion;
        launchTask.orderId = helpAddress;
        launchTask.delaySeconds = debugLevel;

        new Thread(launchTask).start();
    }

    static Callback getListener(TaskLauncher taskLauncher) {
        return taskLauncher.listener;
    }
}
