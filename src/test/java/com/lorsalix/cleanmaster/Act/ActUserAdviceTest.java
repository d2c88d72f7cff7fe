/*
 * Checks the feedback screen in Robolectric against the server that the AppTest base provides. A
 * sent text must land in the server's feedback table as a bound value and bring up the done
 * dialog. An unreachable server must give the network-error toast, and leaving the screen must
 * drop a request that a silent server holds open. The edit box must cap its text and hide the send
 * control while empty, and the contact links must copy their values. Each test builds a fresh
 * activity through open() and reads views back through text().
 */
package com.lorsalix.cleanmaster.Act;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppTest;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.ucc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.*;

public class ActUserAdviceTest extends AppTest
{
    /**
     * Builds the activity and runs it through create, start and resume, so its views and listeners
     * exist before a test touches them.
     */
    private ActUserAdvice open()
    {
        return Robolectric.buildActivity(ActUserAdvice.class).setup().get();
    }

    /**
     * Reads a view's current text by id; every id passed here must name a TextView or a subclass
     * such as the EditText, or the cast throws.
     */
    private static String text(ActUserAdvice act, int id)
    {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void sendingFeedbackStoresItOnTheServerAndShowsTheDoneDialog() throws Exception
    {
        ActUserAdvice act = open();
        // Turns on the database's record of executed statements before sending, so the loop below
        // can scan every statement the send caused.
        server.query("feedback", "SET QUERY_STATISTICS TRUE");
        ((EditText) act.findViewById(R.id.editText)).setText("It's slow");
        // Nine Latin characters leave 55 of the 60 shown on an empty form, so such characters
        // weigh less than the whole Chinese ones counted in the limit test.
        assertEquals(act.getString(R.string.advice_feedback_edit_notice, 55), text(act, R.id.notice));
        View send = act.findViewById(R.id.actionLayout);
        assertEquals(View.VISIBLE, send.getVisibility());

        send.performClick();
        // The action label changes at once on the click, before any answer arrives, so this check
        // needs no wait.
        assertEquals(act.getString(R.string.advice_feedback_applying), text(act, R.id.action));
        // The done dialog appears only after the server has answered, hence the wait of up to 20
        // s.
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);

        assertEquals("It's slow", server.query("feedback", "SELECT content FROM feedback").get(0)[0]);
        // the text went as a value of its own: no statement the database ran holds it
        for (String[] statement : server.query("feedback", "SELECT SQL_STATEMENT FROM INFORMATION_SCHEMA.QUERY_STATISTICS"))
            assertFalse(statement[0], statement[0].contains("slow"));
        assertEquals(act.getString(R.string.advice_feedback_done), text(act, R.id.action));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(act.getString(R.string.advice_feedback_done), ((TextView) dialog.findViewById(R.id.popTitle)).getText().toString());

        // The dialog's negative button resets the form; idling the main looper lets the queued
        // dismissal and reset run before the checks.
        dialog.findViewById(R.id.popNegative).performClick();    // "more": a new, empty form
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("", text(act, R.id.editText));
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(act.getString(R.string.confirm), text(act, R.id.action));
    }

    @Test
    public void unreachableServerShowsTheNetworkErrorToast() throws Exception
    {
        ActUserAdvice act = open();
        // Stopping the shared server before the click makes the request fail, which the screen
        // reports with a toast and by restoring the confirm label, with no dialog.
        server.stop();
        ((EditText) act.findViewById(R.id.editText)).setText("hello");
        act.findViewById(R.id.actionLayout).performClick();
        String error = act.getString(R.string.advice_feedback_internet_exception);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(act.getString(R.string.confirm), text(act, R.id.action));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingWhileTheServerKeepsSilentEndsTheRequest() throws Exception
    {
        // a server that takes the feedback request and never answers it
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Points the app at the silent socket; port 0 let the system pick a free port, and the
        // backlog is one connection.
        PrefsManager.getInstance().setString("ServerUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/");
        ActivityController<ActUserAdvice> screen = Robolectric.buildActivity(ActUserAdvice.class).setup();
        ((EditText) screen.get().findViewById(R.id.editText)).setText("hello");
        screen.get().findViewById(R.id.actionLayout).performClick();
        // Blocks until the app connects, which can only follow the click above.
        Socket request = silent.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
        // Only the connection whose request line is the feedback query is kept; each other
        // connection is closed and the next one accepted.
        while (!in.readLine().startsWith("GET /dbgatequery")) {     // the app's other uploads are turned away
            request.close();
            request = silent.accept();
            in = new BufferedReader(new InputStreamReader(request.getInputStream()));
        }
        // No further connections are needed once the feedback request is in hand.
        silent.close();
        // HTTP headers end at an empty line, so after this loop the app has sent everything and is
        // waiting for a response.
        while (!in.readLine().isEmpty()) {
            // the whole request is read: the app now waits for the answer
        }
        // were the wait not ended by leaving, the server would end it after 10 s
        Socket feedback = request;
        // Closes the connection after 10 s, so the test cannot block forever if leaving the screen
        // fails to end the request.
        Thread giveUp = new Thread(() -> {
            try {
                Thread.sleep(10000);
                feedback.close();
            } catch (Exception e) {
            }
        });
        giveUp.start();
        // Destroying the screen must cancel its pending request, so the read sees end of stream.
        screen.pause().stop().destroy();
        assertEquals(-1, in.read());        // the app closed the connection,
        assertTrue(giveUp.isAlive());       // before the server gave up
        // The timer thread's empty catch swallows this interrupt, and the socket is closed here
        // instead.
        giveUp.interrupt();
        feedback.close();
    }

    @Test
    public void emptyTextKeepsSendHiddenAndLongTextIsCutAtTheLimit()
    {
        ActUserAdvice act = open();
        EditText edit = (EditText) act.findViewById(R.id.editText);
        View send = act.findViewById(R.id.actionLayout);
        // Send stays hidden on the empty form, and the notice starts at the full allowance of 60.
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(act.getString(R.string.advice_feedback_edit_notice, 60), text(act, R.id.notice));

        edit.setText("");
        assertEquals(View.GONE, send.getVisibility());

        // Chinese characters count whole, so the 61st is cut
        edit.setText(new String(new char[61]).replace('\0', '中'));
        assertEquals(60, edit.getText().length());
        assertEquals(act.getString(R.string.advice_feedback_edit_notice, 0), text(act, R.id.notice));
    }

    @Test
    public void contactDetailsAreCopiedToTheClipboard()
    {
        ActUserAdvice act = open();
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        int[] views = {R.id.qq, R.id.email, R.id.website};
        int[] values = {R.string.app_qq_group, R.string.app_email, R.string.app_website};
        for (int i = 0; i < views.length; i++) {
            TextView view = (TextView) act.findViewById(views[i]);
            Spanned text = (Spanned) view.getText();
            // Fires the first clickable span of each contact line as a tap would; the span copies
            // its value and shows the copied toast.
            text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
            assertEquals(act.getString(values[i]), cm.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(act.getString(R.string.advice_feedback_contact_copied), ShadowToast.getTextOfLatestToast());
        }
    }
}
