// The app's start on this machine, with Robolectric as its host (no test: surefire's default run
// leaves it out). It starts the API replacement from stubs/, points the app at it, puts the rows
// of an SQL file into the app's database, opens a screen from its launcher entry in the manifest,
// then prints what the screen shows and saves its picture:
//   mvn test -Dtest=AppStart -Drows=start/rows.sql [-Dscreen=ActivityBlockedYou]
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quadetra.sibroid.AppController;
import com.quadetra.sibroid.DataBaseHelper;
import com.quadetra.sibroid.instaAPI.InstagramApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import instagram.InstagramServer;

/**
 * NATIVE graphics mode lets draw fill the bitmap with real pixels, which the saved picture needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The accounts file can be replaced with -Daccounts. The server is started before the
        // screen, so the screen's first requests find it.
        InstagramServer api = new InstagramServer(0, Paths.get(System.getProperty("accounts", "stubs/api/accounts.csv")));
        System.setProperty(InstagramApi.BASE_URL_SETTING, api.baseUrl());

        String rows = System.getProperty("rows");
        if (rows != null) {
            DataBaseHelper helper = new DataBaseHelper(AppController.context);
            helper.createDatabase();
            // createDatabase runs first so the tables exist. The file is then split at semicolons,
            // as the schema is, and blank pieces are skipped.
            for (String statement : new String(Files.readAllBytes(Paths.get(rows)), StandardCharsets.UTF_8).split(";")) {
                if (!statement.trim().isEmpty()) {
                    helper.getWritableDatabase().execSQL(statement);
                }
            }
            helper.close();
        }

        // The screen is named by its simple class name and defaults to the unfollowers screen.
        String screen = System.getProperty("screen", "ActivityUnFollowers");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppController.context.getPackageName());
        ActivityInfo entry = null;
        // Only manifest activities with the launcher category in this package match. The class
        // name must end in a dot followed by the given name, and if several match, the last one is
        // used.
        for (ResolveInfo info : AppController.context.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                entry = info.activityInfo;
            }
        }
        // A screen without a launcher entry cannot be opened this way, even if its class exists.
        if (entry == null) {
            throw new IllegalArgumentException("no launcher entry for " + screen);
        }
        // Makes the intent explicit, so the screen is started with the launcher intent aimed at
        // its own class.
        launcher.setClassName(entry.packageName, entry.name);
        Activity activity = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class), launcher).setup().get();
        // the API's answers come in on another thread
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View window = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        texts(window, new ArrayList<>()).forEach(System.out::println);
        // The picture takes the size of the laid-out window.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        window.draw(canvas);
        // A dialog open on top is printed after the screen and drawn centred over it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            texts(box, new ArrayList<>()).forEach(System.out::println);
            // Example: a 480 by 800 window and a 400 by 200 dialog move the canvas by 40 across
            // and 300 down.
            canvas.translate((window.getWidth() - box.getWidth()) / 2f, (window.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // The output path can be set with -Dpicture.
        String file = System.getProperty("picture", "target/" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file);
        api.stop();
    }

    /** Each shown text, a list's rows one a line. */
    private static List<String> texts(View view, List<String> found) {
        // An invisible view and everything inside it are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        // ListView is checked before ViewGroup because it is one. The header gives the adapter's
        // full row count, but only the rows currently laid out are printed, one line each, with
        // their texts joined by ' | '.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            found.add("list, " + list.getCount() + " rows:");
            for (int i = 0; i < list.getChildCount(); i++) {
                found.add("  " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        } else if (view instanceof TextView) {
            // Buttons and other TextView subclasses are printed here too.
            found.add(((TextView) view).getText().toString());
        }
        return found;
    }
}
