/*
 * Runs the app as a walk-through rather than a check: it launches the app against the local server
 * and plays user actions read from the start system property. After the launch and after each
 * action it advances the clock and prints the top screen, new page scripts, any pending store buy
 * screen, the visible views and the latest dialog. Actions are whitespace-separated words, each a
 * name optionally followed by a colon and an argument. Any movie on screen is played to its end
 * after each print so the walk can go on, and the run stops once the host reports the app has
 * ended.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrodex.sgp.activity.SgpInstallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the platform server stand-in and the app in its host, with the user's actions taken
 * from -Dstart (see README), printing each screen after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Host host;
    /**
     * Index of the first Host.scripts entry not yet printed; it only grows, so each page script
     * prints once over all steps.
     */
    private int scriptsShown;

    @Test
    public void start() throws Exception {
        Host.server();
        host = new Host(true);
        host.launch();
        show("start");
        // 1.2 s lets the splash move on before the first full print.
        host.run(1200);
        show("after 1 s");
        endMovie();
        // E.g. -Dstart="wait:500 back" gives wait:500 and back; an unset or blank property splits
        // to one empty string, which is skipped.
        for (String action : System.getProperty("start", "").trim().split("\\s+")) {
            if (!action.isEmpty()) {
                act(action);
                // 300 ms then 1200 ms give the action's effects time to show before the app-ended
                // check and the print.
                host.run(300);
                host.run(1200);
                if (Host.ended()) {
                    System.out.println("== " + action + ": the app ended");
                    return;
                }
                show(action);
                endMovie();
            }
        }
    }

    /** The device plays a movie to its end (the host's media player plays nothing here). */
    private void endMovie() {
        // No top screen, or no VideoView on it, means there is no movie to finish.
        VideoView video = host.top() == null ? null : find(host.top().getWindow().getDecorView(), VideoView.class);
        if (video != null) {
            // The completion listener is called directly with a null player, as if the movie had
            // ended.
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            host.run(1200);
            show("movie played to its end");
        }
    }

    private void act(String action) {
        // Text after the first colon is the argument and text before it the name, e.g. wait:500
        // gives wait and 500; without a colon the argument is empty.
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        Activity top = host.top();
        switch (action.contains(":") ? action.substring(0, action.indexOf(':')) : action) {
            case "tap":
                // A tap goes to the view with that id name in the latest dialog while it shows,
                // else to the top screen's view.
                Dialog shown = ShadowDialog.getLatestDialog();
                View tapped = shown != null && shown.isShowing() ? shown.findViewById(id(arg)) : null;
                (tapped != null ? tapped : top.findViewById(id(arg))).performClick();
                break;
            case "longpress":
                // A long press goes to the page's WebView if there is one, else the options menu
                // is opened.
                WebView web = find(top.getWindow().getDecorView(), WebView.class);
                if (web != null) {
                    shadowOf(web).getOnLongClickListener().onLongClick(web);
                } else {
                    top.openOptionsMenu();
                }
                // The visible items are listed from a fresh menu filled by onCreateOptionsMenu,
                // not from the menu opened above.
                RoboMenu menu = new RoboMenu(top);
                top.onCreateOptionsMenu(menu);
                StringBuilder items = new StringBuilder("  menu:");
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).isVisible()) {
                        items.append(" [").append(menu.getItem(i).getTitle()).append("]");
                    }
                }
                System.out.println(items);
                break;
            case "back":
                host.back();
                break;
            case "menu":
                // The argument is tried as an id name first; when id() gives 0, titles are matched
                // with underscores read as spaces, e.g. menu:Two_words matches Two words.
                int item = id(arg);
                RoboMenu options = new RoboMenu(top);
                top.onCreateOptionsMenu(options);
                // The loop stops at the first match, because item is then no longer 0.
                for (int i = 0; item == 0 && i < options.size(); i++) {
                    if (arg.replace('_', ' ').contentEquals(options.getItem(i).getTitle())) {
                        item = options.getItem(i).getItemId();
                    }
                }
                if (item == 0) {
                    System.out.println("no menu item " + arg);
                } else {
                    shadowOf(top).clickMenuItem(item);
                }
                break;
            case "dialog":
                pressDialog(arg);
                break;
            case "fb":
                // fb:cancel gives RESULT_CANCELED, fb:error a RESULT_OK with an error extra, any
                // other argument a RESULT_OK with it as user_id; all go to the top screen with
                // request code 64206.
                Intent data = new Intent();
                int code = Activity.RESULT_OK;
                if (arg.equals("cancel")) {
                    code = Activity.RESULT_CANCELED;
                } else if (arg.equals("error")) {
                    data.putExtra("error", "sign-in failed");
                } else {
                    data.putExtra("user_id", arg);
                }
                Host.deliverResult(top, 64206, code, data);
                break;
            case "pushreg":
                Host.push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", arg));
                break;
            case "push":
                Host.push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", arg));
                break;
            case "notification":
                NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                // Starts the saved tap intent of the first posted notification; with none posted,
                // get(0) throws.
                Notification last = shadowOf(nm).getAllNotifications().get(0);
                host.start(shadowOf(last.contentIntent).getSavedIntent());
                break;
            case "alert":
            case "confirm":
                WebView view = find(top.getWindow().getDecorView(), WebView.class);
                // The JsResult ignores the answer; for confirm its shadow tells whether the app
                // confirmed or cancelled.
                JsResult result = new JsResult(r -> { });
                if (action.startsWith("alert")) {
                    shadowOf(view).getWebChromeClient().onJsAlert(view, view.getUrl(), arg, result);
                } else {
                    shadowOf(view).getWebChromeClient().onJsConfirm(view, view.getUrl(), arg, result);
                    System.out.println("  page got: " + (shadowOf(result).wasCancelled() ? "cancel" : "confirm"));
                }
                break;
            case "screenon":
                host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
                break;
            case "unlock":
                host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
                break;
            case "referrer":
                // Aimed at the app's own package, with the argument as the referrer extra.
                host.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                        .setPackage(host.app.getPackageName()).putExtra("referrer", arg));
                break;
            case "install":
                host.start(new Intent(Intent.ACTION_MAIN).setClassName(host.app, SgpInstallActivity.class.getName()));
                break;
            case "wait":
                // The argument is in milliseconds; a non-numeric one throws NumberFormatException.
                host.run(Long.parseLong(arg));
                break;
            default:
                System.out.println("unknown action " + action);
        }
    }

    private void pressDialog(String text) {
        // Only the latest dialog is looked at; one that isn't an AlertDialog falls through to the
        // not-found message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            // Buttons are tried in positive, negative, neutral order; only a visible one with
            // exactly matching text is pressed.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button b = alert.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && text.contentEquals(b.getText())) {
                    b.performClick();
                    return;
                }
            }
            ListView list = alert.getListView();
            // Then list items, compared by their string form; a null list counts as empty.
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                    return;
                }
            }
        }
        System.out.println("no dialog button " + text);
    }

    private int id(String name) {
        // Resource id of an id name in the app's package, or 0 when there is none.
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    private void show(String step) {
        Activity top = host.top();
        System.out.println("== " + step + ": " + (top == null ? "(no screen)" : top.getClass().getSimpleName()));
        for (; scriptsShown < Host.scripts.size(); scriptsShown++) {
            System.out.println("  page script: " + Host.scripts.get(scriptsShown));
        }
        if (host.buyScreen != null) {
            // The sku is read from the intent saved in the buy screen's PendingIntent.
            PendingIntent buy = ((RoboIntentSender) host.buyScreen.intentSender).getPendingIntent();
            System.out.println("  store buy screen: " + shadowOf(buy).getSavedIntent().getStringExtra("sku"));
        }
        if (top == null) {
            return;
        }
        StringBuilder views = new StringBuilder();
        describe(top.getWindow().getDecorView(), views);
        System.out.print(views);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is shown only while on screen: title, message, visible buttons and list
        // items, then its own views.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            StringBuilder d = new StringBuilder("  dialog: ");
            d.append(shadowOf(alert).getTitle()).append(" | ").append(shadowOf(alert).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button b = alert.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE) {
                    d.append(" [").append(b.getText()).append("]");
                }
            }
            ListView list = alert.getListView();
            for (int i = 0; list != null && i < list.getCount(); i++) {
                d.append(" (").append(list.getItemAtPosition(i)).append(")");
            }
            System.out.println(d);
            StringBuilder inner = new StringBuilder();
            describe(alert.getWindow().getDecorView(), inner);
            // Doubles the indent, e.g. "  text: x" becomes "    text: x", so the dialog's views
            // sit under its line.
            System.out.print(inner.toString().replace("  ", "    "));
        }
    }

    private void describe(View view, StringBuilder out) {
        // A hidden view is skipped with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Movies and web pages print as one line and their children are not walked.
        if (view instanceof VideoView) {
            out.append("  movie: ").append(shadowOf((VideoView) view).getVideoPath()).append('\n');
            return;
        }
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            out.append("  web: ").append(shadowOf(web).getLastLoadedUrl())
                    .append(" headers ").append(shadowOf(web).getLastAdditionalHttpHeaders()).append('\n');
            return;
        }
        // Button is checked before TextView, since a Button is also a TextView and would print as
        // text; empty texts print nothing.
        if (view instanceof Button) {
            out.append("  button [").append(((Button) view).getText()).append("]").append('\n');
        } else if (view instanceof ImageButton) {
            out.append("  button [").append(view.getContentDescription()).append("]")
                    .append(view.isActivated() ? " (busy)" : "").append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first, parent before children: returns the view itself if it matches, else the
        // first match below it, else null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
