package za.co.lantetra.tawuniya;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendStandIn;

/**
 * The start command (see README): starts the backend stand-in, launches the program from a fresh
 * install and prints what each screen shows as the program moves from one activity to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {
    @Test
    public void run() throws Exception {
        BackendStandIn.startDefault();
        Activity screen = AppRun.launch();
        while (screen != null) {
            System.out.println("== " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
            for (String text : AppRun.visibleTexts(screen)) {
                System.out.println("   " + text);
            }
            try {
                screen = AppRun.follow(screen);
            } catch (ClassNotFoundException e) {
                System.out.println("== started " + e.getMessage() + ", which is not in this build yet");
                screen = null;
            }
        }
    }
}
