/*
 * Renders MainActivity in Robolectric with native graphics on a 400 by 720 dp screen. The activity
 * is started from the package's launch intent with SEND_SMS granted. The test draws the decor view
 * into target/main-screen.png, then walks the view tree and prints the text of each visible
 * TextView, prefixed with its id's entry name when it has one. main runs the class through
 * JUnitCore so it can be launched as a plain program, and exits with 0 on success and 1 otherwise.
 */
package dk.selvevik.smartalert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches MainActivity in Robolectric as the launcher does, with SEND_SMS granted,
 * saves the main screen as target/main-screen.png and prints its views' texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            // Stack traces go to stderr, so failures show when the class is run from main.
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting SEND_SMS keeps the activity open; MainActivityTest shows that it finishes
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        View screen = activity.getWindow().getDecorView();
        // setup() has laid out the decor view, so its size matches the configured screen;
        // ARGB_8888 keeps full colour for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so this throws if target/ is missing.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(screen);
    }

    private static void print(View view) {
        // A hidden TextView prints nothing, and a view that is neither a TextView nor a ViewGroup
        // is skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            // Views without an id print bare text; the others get their resource entry name as a
            // prefix, such as "sms_number: ".
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println(name + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
