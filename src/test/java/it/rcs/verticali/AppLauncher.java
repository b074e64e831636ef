package it.rcs.verticali;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnodex.platform.model.dto.drawer.IDrawerMenu;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import it.rcs.oggi.R;
import it.rcs.verticali.activity.VerticaliDEActivity;
import standin.server.StandInServer;

/**
 * Starts the app under Robolectric, its host here: the stand-in content server, the launcher
 * screen, the services it starts; then prints what the screen shows and writes it to
 * target/launcher.png. Run with the README's start command; it is not a test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // Run through JUnitCore so the Robolectric runner builds the Android environment. The exit
        // code is 0 only when that run succeeded.
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        try {
            VerticaliDEActivity activity = Host.openLauncher();
            ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
            Host.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 2);
            Host.idleFor(1000);
            // the start's lifecycle hit, sent once the library has had the connectivity broadcast
            Host.connectAnalytics();
            Host.waitFor(() -> Host.analyticsHit(server, "ADBINTERNAL:Lifecycle"));
            System.out.println("Lifecycle hit at the stand-in: " + Host.analyticsHit(server, "ADBINTERNAL:Lifecycle"));

            System.out.println("Screen texts:");
            printTexts(activity.getWindow().getDecorView(), "  ");
            System.out.println("Drawer entries:");
            for (int i = 0; drawer.getAdapter() != null && i < drawer.getAdapter().getCount(); i++) {
                Object item = drawer.getAdapter().getItem(i);
                if (item instanceof IDrawerMenu) {
                    System.out.println("  " + ((IDrawerMenu) item).getTitle());
                }
            }

            View root = activity.getWindow().getDecorView();
            // In native graphics mode the draw gives real pixels. The decor view must already be
            // laid out, because createBitmap refuses a width or height of 0.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/launcher.png");
        } finally {
            // Stopped in the finally, so a failed run still frees the server.
            server.stop();
        }
    }

    /**
     * Prints only shown views. A WebView's content isn't in TextViews, so its last loaded URL is
     * printed instead. Every level keeps the same indent, which gives a flat list.
     */
    private static void printTexts(View view, String indent) {
        if (view instanceof WebView && view.isShown()) {
            System.out.println(indent + "[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
