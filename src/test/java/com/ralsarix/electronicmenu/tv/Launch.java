/*
 * Builds the real MainActivity under Robolectric and reads the newest dialog's title and two
 * button labels. It then walks the content view to print the status message and the last URL
 * loaded into the WebView. It only prints and asserts nothing, so it shows what the first screen
 * looks like without failing.
 */
package com.ralsarix.electronicmenu.tv;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The start: Robolectric creates the real MainActivity and this prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println(Shadows.shadowOf(dialog).getTitle() + " [" +
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" +
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        // The activity's layout sits as the single child of the content frame. Inside it, the
        // WebView comes first and the status panel second, with the message text as the panel's
        // first child.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        root = (ViewGroup) root.getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        ViewGroup status = (ViewGroup) root.getChildAt(1);
        System.out.println(((TextView) status.getChildAt(0)).getText());
        System.out.println(Shadows.shadowOf(webView).getLastLoadedUrl());
    }
}
