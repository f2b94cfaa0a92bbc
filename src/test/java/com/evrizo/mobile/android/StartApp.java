package com.evrizo.mobile.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrizo.mobile.android.ui.TabHostActivity;

import standin.StandInServer;

/**
 * The start: opens the app through its launcher intent, as a phone would, on Robolectric with the
 * host's part; accepts the licence, starts the stand-in server and opens its provisioning link, as
 * a user does, then shows the first-run wizard and each tab. Each screen is saved as
 * target/start-N.png and its visible texts printed.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Host host = new Host();
    private int shot;
    private Dialog shownDialog;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void start() throws Exception {
        // A new install, opened from the launcher: the tab host, then the not-configured screen
        // with the licence prompt.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity tabs = host.launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        host.pump(2000);
        show(tabs);
        Activity notConfigured = host.openStartedActivity();
        host.pump(500);
        show(notConfigured);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(200);

        // The user opens the provisioning link of the stand-in server.
        StandInServer server = StandInServer.start();
        try {
            String text = "ticket=" + server.ticket() + ";hostname=" + server.baseUrl();
            String link = "evrizo://" + android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP);
            System.out.println("== open " + link + " (" + text + ")");
            TabHostActivity provisioned = (TabHostActivity) host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            host.waitFor(() -> EvrizoServiceHelper.get().hasUserConfig(), 20000);
            Activity wizard = host.openStartedActivity();
            if (wizard != null) {
                host.pump(500);
                show(wizard);
                host.close(wizard);
            }
            // One of the server's users writes to the app user.
            server.pushMessage("bob", "Hello Ann, lunch at noon?", null);
            for (String tab : new String[] { TabHostActivity.TAB_CONTACTS, TabHostActivity.TAB_PRESENCE, TabHostActivity.TAB_CHATS, TabHostActivity.TAB_DIALER }) {
                provisioned.getTabHost().setCurrentTabByTag(tab);
                host.pump(3000);
                show(provisioned);
            }
        } finally {
            server.stop();
        }
    }

    private void show(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " -> " + save(decor));
        print(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            shownDialog = dialog;
            View view = dialog.getWindow().getDecorView();
            System.out.println("== dialog over " + activity.getClass().getSimpleName() + " -> " + save(view));
            print(view);
        }
    }

    private String save(View view) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start-" + (++shot) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static void print(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
