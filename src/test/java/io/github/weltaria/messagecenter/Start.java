package io.github.weltaria.messagecenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app's screens in their host. It does only Android's and the
 * phone's part (hands the listener two Google Messages notifications; installs the key store,
 * finishes the Google page with the sample account's cookies, starts the services Android was
 * asked to start, approves on the sample phone), then prints the texts on screen one per line and
 * saves a screenshot under target/. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class Start extends PairedHost {

    @Test public void companion() throws Exception {
        post(notification("alex", "Alex Morgan", "Alex Morgan", "Dinner at seven?", replyAction()));
        post(notification("weekend", "Weekend plans", "Sam Rivera", "Let’s make a day of it ☀️"));
        show(Robolectric.buildActivity(MainActivity.class).setup().get(), "companion");
    }

    @Test public void paired() throws Exception {
        PairedActivity screen = open().get();
        connect(screen);
        show(screen, "paired");
    }

    static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        for (TextView t : texts(root))
            if (t.isShown() && t.getAlpha() > 0 && t.getText().length() > 0) System.out.println(t.getText());
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + file);
    }
}
