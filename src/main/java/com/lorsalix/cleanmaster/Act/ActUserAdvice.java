/*
 * Collects a short feedback message on a screen, sends it to a server in one GET request on a
 * worker thread, and reports the outcome back on the UI thread. The click on the action area
 * starts submitFeedback and adds a spinner as the area's second child. The worker then posts a
 * success or failure job through uiHandler, and that job removes the spinner again. The field
 * feedbackConnection is shared between the worker and onDestroy, so that leaving the screen can
 * abort a request that is still waiting on the network.
 */
package com.lorsalix.cleanmaster.Act;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.ucc.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ActUserAdvice extends LanguageAwareActivity
{
    /**
     * Returns "" for a null source and percent-encodes everything else, then rewrites the
     * form-style output into URI style. For example, "a b*~/" comes back from URLEncoder as
     * "a+b*%7E%2F" and ends as "a%20b%2A~/". A literal plus in the source is already "%2B", so the
     * "+" replacement only touches encoded spaces.
     */
    public static String urlEncode(String source, String encode)
    {
        try {
            String encoded;
            if (source == null) {
                encoded = "";
            } else {
                encoded = URLEncoder.encode(source, encode)
                        .replace(" ", "%20")
                        .replace("+", "%20")
                        .replace("*", "%2A")
                        .replace("%7E", "~")
                        .replace("%2F", "/");
            }

            return encoded;
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is rethrown unchecked, so callers that pass "utf-8" need no
            // checked-exception handling.
            throw new IllegalArgumentException("Failed to encode the URI.", e);
        }
    }

    @Override
    protected  void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        // The layout must be set before the two init calls, because both look up their views with
        // findViewById.
        setContentView(R.layout.act_user_response);

        applyLanguage();
        initFeedbackForm();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Runs on the UI thread and blocks until the worker has finished, so no job from an old
        // request outlives this point unhandled.
        if( feedbackThread != null ) {
            feedbackThread.interrupt();
            // An interrupt does not end a read blocked on the server; closing its connection does
            HttpURLConnection connection = feedbackConnection;
            if( connection != null ) {
                connection.disconnect();
            }
            try {
                feedbackThread.join();
                feedbackThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wires the back button in the caption bar, which logs an analytics event and closes the
     * screen, and sets the caption title text.
     */
    private void applyLanguage() {
        View caption = findViewById(R.id.caption);
        caption.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActUserAdvice.Back");
                finish();
            }
        });

        TextView title = (TextView) caption.findViewById(R.id.indexTxt);
        title.setText(getResources().getString(R.string.drawer_action_about_advice));
    }

    /**
     * The only path the worker uses to touch views: it wraps a job in a Message for uiHandler.
     */
    private void postToUi( AsyncExecutor.Job job )
    {
        Message message = Message.obtain();
        message.obj = job;
        uiHandler.sendMessage(message);
    }
    /**
     * Made with the no-argument Handler constructor while the activity is being built, so it binds
     * to the main looper and every job runs on the UI thread. The default handling runs first and
     * does nothing for these messages; after it, any Message carrying a Job has that job's call()
     * run.
     */
    private static class UiMessageHandler extends Handler
    {
        @Override
        public void dispatchMessage(Message message)
        {
            super.dispatchMessage(message);
            if( message.obj != null && message.obj instanceof AsyncExecutor.Job ) {
                ((AsyncExecutor.Job)message.obj).call();
            }
        }
    }

    /**
     * Called only from the action click, on the UI thread. Any earlier worker is interrupted and
     * joined first, so at most one request is ever in flight.
     */
    private void submitFeedback( final String content )
    {
        if( feedbackThread != null ) {
            feedbackThread.interrupt();
            try {
                feedbackThread.join();
                feedbackThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        feedbackThread = new PriorityThread( "ActUserAdvice.Feedback" )
        {
            @Override
            public void run()
            {
                super.run();

                String result = "";
                DataInputStream in = null;
                HttpURLConnection connection  = null;
                try {
                    // Builds one URL: the sql parameter, then one "p" parameter per value. The
                    // five values fill the five placeholders in the same order, so adding a column
                    // means adding both a "?" and a value at the same index.
                    String requestStr   = CommonUtils.getServerUrl() + "dbgatequery?db=feedback&resultfmt=html&sql=";
                    String sql          = "INSERT INTO feedback(app, ver, type, caption, content) VALUES (?, ?, ?, ?, ?)";
                    // The values go apart from the SQL, as parameters the gateway binds in order
                    String[] values     = { getResources().getString(R.string.app_name), CommonUtils.getVersionName(AppMain.getInstance()), "BugReport", "no special", content };
                    String encodedSql   = urlEncode(sql, "utf-8");
                    requestStr          = requestStr + encodedSql;
                    for (String value : values) {
                        requestStr      = requestStr + "&p=" + urlEncode(value, "utf-8");
                    }

                    URL url = new URL(requestStr);
                    connection = (HttpURLConnection) url.openConnection();
                    // Published before connecting so that onDestroy, on another thread, can
                    // disconnect it; the field is volatile for that reason.
                    feedbackConnection = connection;
                    connection.setRequestMethod("GET");
                    // Both the connect and the read wait up to 20 seconds each, so a dead server
                    // costs at most about 40 seconds before the failure path runs.
                    connection.setConnectTimeout(20 * 1000);
                    connection.setReadTimeout(20 * 1000);
                    connection.setUseCaches(false);
                    connection.connect();

                    in = new DataInputStream(connection.getInputStream());
                    BufferedReader reader= new BufferedReader(new InputStreamReader(in));
                    String line;
                    // Lines are joined with no separator; only whether the body is empty matters
                    // below.
                    while ((line = reader.readLine()) != null) {
                        result+=line;
                    }

                    // Any non-empty body counts as success, and its content is not inspected. An
                    // empty body is turned into an exception so it takes the same failure path as
                    // network errors.
                    if( !TextUtils.isEmpty(result) ) {
                        class  ShowSuccess extends AsyncExecutor.Job {
                            @Override
                            public void call() {
                                TextView actionTxt = (TextView)findViewById(R.id.action);
                                actionTxt.setText(getResources().getString(R.string.advice_feedback_done));

                                LinearLayout actionLayout = (LinearLayout)findViewById(R.id.actionLayout);
                                // The spinner added by the action click sits at child index 1. It
                                // is removed only if it is really a ProgressBar, which leaves the
                                // label at index 0 intact.
                                if( actionLayout.getChildCount() > 1 ) {
                                    if( actionLayout.getChildAt(1) instanceof ProgressBar ) {
                                        actionLayout.removeViewAt(1);
                                    }
                                }

                                showResultDialog(getResources().getString(R.string.advice_feedback_result_desc));
                            }
                        }
                        postToUi(new ShowSuccess());
                    } else {
                        throw new IOException("Empty answer");
                    }
                } catch (Exception e) {
                    class  ShowFailure extends AsyncExecutor.Job {
                        @Override
                        public void call() {
                            TextView actionTxt = (TextView)findViewById(R.id.action);
                            actionTxt.setText(getResources().getString(R.string.confirm));

                            LinearLayout actionLayout = (LinearLayout)findViewById(R.id.actionLayout);
                            if( actionLayout.getChildCount() > 1 ) {
                                if( actionLayout.getChildAt(1) instanceof ProgressBar ) {
                                    actionLayout.removeViewAt(1);
                                }
                            }

                            Toast.makeText(AppMain.getInstance(), getResources().getString(R.string.advice_feedback_internet_exception), Toast.LENGTH_SHORT).show();

                        }
                    }
                    postToUi(new ShowFailure());
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        feedbackThread.start();
    }

    /**
     * Builds a two-button popup whose description is parsed as HTML. The popup can be closed only
     * through its buttons.
     */
    private void showResultDialog( String desc )
    {
        final Dialog dialog = new AsyncExecutor.SafeDialog(this, R.style.NormalOkCancelDialog);

        LayoutInflater inflater = LayoutInflater.from(this);
        View content = inflater.inflate(R.layout.widget_pop_normal_ok_cancel, null);
        TextView descTxt = (TextView)content.findViewById(R.id.popDesc);
        TextView titleTxt = (TextView)content.findViewById(R.id.popTitle);
        Button   posBtn  = (Button)content.findViewById(R.id.popPositive);
        Button   negBtn  = (Button)content.findViewById(R.id.popNegative);

        titleTxt.setText(getResources().getString(R.string.advice_feedback_done));
        descTxt.setText(Html.fromHtml(desc));
        posBtn.setText(getResources().getString(R.string.advice_feedback_quit));
        negBtn.setText(getResources().getString(R.string.advice_feedback_more));

        // "More" keeps the screen open for another message. Clearing the text fires the watcher's
        // afterTextChanged, which hides the action area again.
        negBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActUserAdvice.FeedbackPopMore");
                dialog.cancel();

                EditText editText = (EditText)ActUserAdvice.this.findViewById(R.id.editText);
                editText.setText("");
            }
        });
        // "Quit" cancels the popup, which runs the cancel listener below, and then closes the
        // whole screen.
        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActUserAdvice.FeedbackPopQuit");
                dialog.cancel();
                ActUserAdvice.this.finish();
            }
        });
        // Any cancel restores the action label from "done" to the confirm text, ready for another
        // send.
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                TextView actionTxt = (TextView)findViewById(R.id.action);
                actionTxt.setText(getResources().getString(R.string.confirm));
            }
        });
        // Returning true consumes every key, including back, so the popup cannot be dismissed
        // without choosing a button.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                return true;
            }
        });
        dialog.setContentView(content, new ViewGroup.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.pop_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void initFeedbackForm()
    {
        final String noticeTemplate = getResources().getString(R.string.advice_feedback_edit_notice);
        final TextView noticeTxt = (TextView)findViewById(R.id.notice);
        // The notice starts at the full budget of 60, matching the constant used in the watcher
        // below.
        noticeTxt.setText(String.format(noticeTemplate, 60));

        final EditText editText = (EditText)findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                String txt = editText.getText().toString();
                // Characters matched by the pattern count as half a character toward the 60 limit
                float charCount = txt.length() - txt.replaceAll("[0-9a-zA-Z,.!_-]", "").length();
                // For example, "abc" plus two characters outside the pattern gives length 5 and 3
                // matches: 1.5 + 60 - 5 = 56.5, shown as 57.
                float remaining = charCount / 2.0f + 60.0f - txt.length();
                noticeTxt.setText(String.format(noticeTemplate, (int)Math.ceil(remaining)));
                // When over budget, the last character of the text is dropped and the text is set
                // again. That setText fires this watcher once more, so trimming repeats until the
                // remainder is no longer negative. The cursor is then moved to the end.
                if( remaining < 0.0f ) {
                    txt = txt.substring(0, txt.length() - 1);

                    editText.setText(txt);
                    Editable editable = editText.getText();
                    Selection.setSelection(editable, editable.length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty box hides the action area, so an empty message can never be submitted.
                if( TextUtils.isEmpty(editable) ) {
                    findViewById(R.id.actionLayout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.actionLayout).setVisibility(View.VISIBLE);
                }
            }
        });

        {
            TextView qq = (TextView)findViewById(R.id.qq);
            final String fmt = getResources().getString(R.string.advice_feedback_contact_click_to_copy);
            final String qqnum = getResources().getString(R.string.app_qq_group);
            String text = getResources().getString(R.string.advice_feedback_contact_qq_prefix) + " " + qqnum + "  " + fmt;
            SpannableString span = new SpannableString(text);

            // The span bounds come from the first occurrence of the hint in the assembled text.
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_blue)), text.indexOf(fmt),text.indexOf(fmt) + fmt.length() ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Toast.makeText(ActUserAdvice.this, getResources().getString(R.string.advice_feedback_contact_copied), Toast.LENGTH_SHORT).show();

                    // The view is redrawn after the click so that the span's appearance is
                    // refreshed.
                    widget.invalidate();

                    ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("contact", qqnum);
                    cm.setPrimaryClip(clip);
                }
            };
            span.setSpan(clickableSpan, text.indexOf(fmt), text.indexOf(fmt) + fmt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            qq.setText(span);
            // Without LinkMovementMethod, a ClickableSpan inside a TextView does not receive
            // clicks.
            qq.setMovementMethod(LinkMovementMethod.getInstance());
        }

        {
            TextView email = (TextView)findViewById(R.id.email);
            final String fmt = getResources().getString(R.string.advice_feedback_contact_click_to_copy);
            final String emailAddr = getResources().getString(R.string.app_email);
            String text = getResources().getString(R.string.advice_feedback_contact_email_prefix) + " " + emailAddr + "  " + fmt;
            SpannableString span = new SpannableString(text);

            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_blue)), text.indexOf(fmt),text.indexOf(fmt) + fmt.length() ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Toast.makeText(ActUserAdvice.this, getResources().getString(R.string.advice_feedback_contact_copied), Toast.LENGTH_SHORT).show();

                    widget.invalidate();

                    ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    // Only the address is placed on the clipboard, not the prefix or the hint.
                    ClipData clip = ClipData.newPlainText("contact", emailAddr);
                    cm.setPrimaryClip(clip);
                }
            };
            span.setSpan(clickableSpan, text.indexOf(fmt), text.indexOf(fmt) + fmt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            email.setText(span);
            email.setMovementMethod(LinkMovementMethod.getInstance());
        }

        {
            TextView website = (TextView)findViewById(R.id.website);
            final String fmt = getResources().getString(R.string.advice_feedback_contact_click_to_copy);
            final String siteAddr = getResources().getString(R.string.app_website);
            String text = getResources().getString(R.string.advice_feedback_contact_website_prefix) + " " + siteAddr + "  " + fmt;
            SpannableString span = new SpannableString(text);

            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_blue)), text.indexOf(fmt),text.indexOf(fmt) + fmt.length() ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Toast.makeText(ActUserAdvice.this, getResources().getString(R.string.advice_feedback_contact_copied), Toast.LENGTH_SHORT).show();

                    widget.invalidate();

                    ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label is "contact" in all three blocks; only the copied value
                    // differs.
                    ClipData clip = ClipData.newPlainText("contact", siteAddr);
                    cm.setPrimaryClip(clip);
                }
            };
            span.setSpan(clickableSpan, text.indexOf(fmt), text.indexOf(fmt) + fmt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            website.setText(span);
            website.setMovementMethod(LinkMovementMethod.getInstance());
        }

        final TextView actionTxt = (TextView)findViewById(R.id.action);
        final LinearLayout layout = (LinearLayout)findViewById(R.id.actionLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A child count above one means the spinner is present and a request is running.
                // Further clicks are ignored until a result job removes the spinner.
                if( layout.getChildCount() <= 1 ) {
                    EditText editText = (EditText) findViewById(R.id.editText);
                    String text = editText.getText().toString();
                    submitFeedback(text);

                    actionTxt.setText(getResources().getString(R.string.advice_feedback_applying));

                    // The spinner is sized from the area's current height. For example, an 80 px
                    // area gives a 60 px spinner, and a 40 px label gives a 5 px margin on each
                    // side.
                    final int size = (int)(layout.getHeight() * 0.75f);
                    ProgressBar progress = new ProgressBar(ActUserAdvice.this);
                    progress.setIndeterminate(true);
                    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(size, size);
                    int margin = (int)(actionTxt.getHeight() * 0.125f);
                    layoutParam.setMargins(margin, margin, margin, margin);
                    progress.setLayoutParams(layoutParam);

                    // Appended as child index 1, which is where ShowSuccess and ShowFailure look
                    // for it.
                    layout.addView(progress);
                }
            }
        });
    }

    /**
     * Created along with the activity, so it is bound to the main thread's looper.
     */
    private Handler uiHandler = new UiMessageHandler();
    /**
     * Read and written only on the UI thread, by submitFeedback and onDestroy.
     */
    private PriorityThread feedbackThread;
    /**
     * Written by the worker and read by onDestroy on the UI thread. It may still point at a
     * connection that has already been disconnected.
     */
    private volatile HttpURLConnection feedbackConnection;
}
