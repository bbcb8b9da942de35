/*
 * Static helpers around AlertDialog and Toast. They show a non-cancelable confirm dialog, show a
 * rating dialog that sends low ratings to an email chooser and high ones to the app's Play Store
 * page, and close dialogs without throwing. The dialog methods all start from createDialogBuilder,
 * so they share one construction point.
 */
package com.zenretia.garfieldstickertap.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretia.garfieldstickertap.R;

public class DialogUtils {

    /**
     * The create() result is discarded; show() builds and shows its own dialog, which is why
     * setCancelable(false) placed after create() still applies, and the user must press a button
     * to close it.
     */
    private static void showDialog(AlertDialog.Builder dialogBuilder) {
        dialogBuilder.create();
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    /**
     * Uses cancel(), so any cancel listener also runs; errors thrown while closing are printed
     * instead of reaching the caller.
     */
    public static void dismissDialog(final Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The dialog is shown before the listeners are wired; they are attached to the inflated
     * layout, so they take effect on the visible dialog.
     */
    public static void showRatingDialog(final Context context) {
        AlertDialog.Builder builder = createDialogBuilder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_rating, null);
        builder.setView(layout);
        builder.create();
        final AlertDialog dialog = builder.show();

        TextView submitButton = (TextView) layout.findViewById(R.id.submit_button);

        final RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.rating_bar);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (ratingBar.getRating() < 4) {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("text/plain");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                    email.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.email_rate_us_subject));
                    email.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.email_rate_us_text));
                    context.startActivity(Intent.createChooser(email, context.getResources().getString(R.string.email_chooser_text)));
                } else {
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "Failed to launch Google Play", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.dismissDialog(dialog);
            }
        });
    }

    /**
     * Resolves the string resource, then shows it with the same long duration as the String form.
     */
    public static void showToast(Context context, int messageResid) {
        showToast(context, context.getString(messageResid));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showConfirmDialog(Context context, String message, int positiveButtonText, int negativeButtonText, DialogInterface.OnClickListener listener) {
        // Passes a null title, so the dialog shows only the message.
        showConfirmDialog(context, null, message, positiveButtonText, negativeButtonText, listener);
    }

    public static void showConfirmDialog(Context context, String title, String message, int positiveButtonText,
                                         int negativeButtonText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialogBuilder = createDialogBuilder(context);
        dialogBuilder.setMessage(message).setTitle(title);
        // One listener serves both buttons and tells them apart by the button constant passed as
        // "which"; the button labels are string resource IDs.
        dialogBuilder.setNegativeButton(negativeButtonText, listener).setPositiveButton(positiveButtonText, listener);
        showDialog(dialogBuilder);
    }

    private static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

}
