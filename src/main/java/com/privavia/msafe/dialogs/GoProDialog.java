/*
 * Shows a promotional splash dialog whose title counts down from 7 to 1, one step per second,
 * driven by an AsyncTask. The task's background loop publishes each number, and the progress
 * callback writes it into the title of the AlertDialog kept in progressDialog. On completion the
 * dialog dismisses itself and calls the host's onCountdownFinished. The Go Pro button instead
 * cancels the task, dismisses, and opens the store page through a VIEW intent. onCreateDialog must
 * run before startCountdown, because progress updates write to progressDialog, and startCountdown
 * must run before the button is pressed, because the button cancels the stored task.
 */
package com.privavia.msafe.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.privavia.msafe.pro.R;

import java.util.Arrays;

public final class GoProDialog extends BaseDialogFragment {
    private AlertDialog progressDialog;
    private GoProListener listener;
    private CountdownTask task;

    public interface GoProListener {
        void onCountdownFinished();
    }

    /**
     * The three public AsyncTask overrides only forward to countDown, onFinished and showProgress,
     * which hold the actual logic.
     */
    private final class CountdownTask extends AsyncTask<Void, Integer, Void> {
        public CountdownTask() {
        }

        protected Void countDown(Void... empty) {
            // Publishes 7, 6, ..., 1, sleeping one second after each, so a full countdown takes
            // about seven seconds. An interrupt, such as the one from cancel(true), ends the loop
            // early.
            int i = 7;
            while (i >= 1) {
                try {
                    publishProgress(new Integer[]{Integer.valueOf(i)});
                    Thread.sleep(1000);
                    i--;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after countDown returns. A cancelled AsyncTask does not reach
         * onPostExecute, so pressing Go Pro skips this listener call.
         */
        protected void onFinished(Void success) {
            super.onPostExecute(success);
            GoProDialog.this.dismiss();
            GoProListener listener = GoProDialog.getListener(GoProDialog.this);
            listener.onCountdownFinished();
        }

        protected void showProgress(Integer... items) {
            super.onProgressUpdate((Integer[])Arrays.copyOf(items, items.length));
            String title = GoProDialog.this.getString(R.string.pleaseWait);
            AlertDialog progressDialog = GoProDialog.getProgressDialog(GoProDialog.this);
            // items[0] is the single number published per step, so the title reads as the
            // please-wait text followed by a space and the count, e.g. the text then 7.
            progressDialog.setTitle((CharSequence)(title + " " + items[0].intValue()));
        }

        @Override
        public Void doInBackground(Void... params) {
            return countDown(params);
        }

        @Override
        public void onPostExecute(Void result) {
            onFinished(result);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            showProgress(values);
        }
    }

    public static final AlertDialog getProgressDialog(GoProDialog dialog) {
        return dialog.progressDialog;
    }

    public static final GoProListener getListener(GoProDialog dialog) {
        return dialog.listener;
    }

    public static final CountdownTask getTask(GoProDialog dialog) {
        return dialog.task;
    }

    public final void startCountdown() {
        this.task = new CountdownTask();
        CountdownTask countdownTask = this.task;
        countdownTask.execute(new Void[0]);
    }

    @Override
    protected void onContextAttached(Context context) {
        this.listener = (GoProListener)context;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.splash, null);
        builder.setView(dialogView);
        // This title lasts until the first progress update overwrites it.
        builder.setTitle("...");
        builder.setPositiveButton(R.string.goPro, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                CountdownTask task = GoProDialog.getTask(GoProDialog.this);
                task.cancel(true);
                GoProDialog.this.dismiss();
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=com.example.msafe.pro"));
                GoProDialog.this.startActivity(intent);
            }
        });
        this.progressDialog = builder.create();
        AlertDialog alertDialog = this.progressDialog;
        return alertDialog;
    }
}
