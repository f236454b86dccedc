package com.garbevia.tickets.android.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garbevia.tickets.android.R;

/**
 * DialogHelper utility class.
 */
public class DialogHelper
{
    /**
     * Shows OK popup dialog with message and title.
     *
     * @param context    Context.
     * @param message    The message ID.
     * @param titleResId The title resource ID.
     */
    public static void showOKAlert(Context context, int message, int titleResId)
    {
        // Resolves the string resource, then uses the String overload.
        showOKAlert(context, context.getString(message), titleResId);
    }

    /**
     * Shows OK popup dialog with message and title.
     *
     * @param context    Context.
     * @param message    The message.
     * @param titleResId The title resource ID.
     */
    public static void showOKAlert(Context context, String message, int titleResId)
    {
        // The default listener only closes the dialog.
        showOKAlert(context, message, titleResId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
    }

    /**
     * Shows OK popup dialog with message and title.
     *
     * @param context    Context.
     * @param message    The message ID.
     * @param titleResId The title resource ID.
     * @param listener   Listener.
     */
    public static void showOKAlert(Context context,
                                   int message,
                                   int titleResId,
                                   DialogInterface.OnClickListener listener)
    {
        showOKAlert(context, context.getString(message), titleResId, listener);
    }

    /**
     * Shows OK popup dialog with message and title.
     *
     * @param context    Context.
     * @param message    The message.
     * @param titleResId The title resource ID.
     * @param listener   Listener.
     */
    public static void showOKAlert(Context context,
                                   String message,
                                   int titleResId,
                                   DialogInterface.OnClickListener listener)
    {
        // The builder has no text-size setting, so the size is applied through a span on the
        // button label.
        final int dialogTextSize = context.getResources()
                .getDimensionPixelSize(R.dimen.app_dialog_text_size);

        final SpannableString positiveText =
                new SpannableString(context.getString(android.R.string.ok));
        positiveText.setSpan(new AbsoluteSizeSpan(dialogTextSize), 0, positiveText.length(), 0);

        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(titleResId)
             .setMessage(message)
             .setCancelable(false)
             .setPositiveButton(positiveText, listener);
        alert.create().show();
    }

    /**
     * Shows progress dialog.
     *
     * @param context Context.
     */
    public static ProgressDialog showProgressDialog(Context context)
    {
        // The caller owns the returned dialog and must dismiss it. setCancelable(false) stops the
        // back button from closing it.
        final ProgressDialog progressDialog = new ProgressDialog(context);

        final SpannableString title =
                new SpannableString(context.getString(R.string.dlg_title_please_wait));
        final SpannableString message =
                new SpannableString(context.getString(R.string.dlg_msg_please_wait));

        final int dialogTextSize = context.getResources()
                .getDimensionPixelSize(R.dimen.app_dialog_text_size);

        // Spans cover the full text so the title and message share the configured dialog text
        // size.
        title.setSpan(new AbsoluteSizeSpan(dialogTextSize), 0, title.length(), 0);
        message.setSpan(new AbsoluteSizeSpan(dialogTextSize), 0, message.length(), 0);

        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminateDrawable(context.getResources()
                                                        .getDrawable(R.drawable.progress));

        progressDialog.show();

        return progressDialog;
    }

    /**
     * @param context Context
     * @param error   VolleyError
     */
    public static void showVolleyErrorDialog(Context context, VolleyError error)
    {
        // Error types not listed below keep an empty detail inside the generic message.
        String localizedMessage = "";
        if (error instanceof TimeoutError)
        {
            localizedMessage = context.getString(R.string.msg_error_timeout);
        }
        else if (error instanceof NoConnectionError)
        {
            localizedMessage = context.getString(R.string.msg_error_no_connection);
        }
        else if (error instanceof AuthFailureError)
        {
            localizedMessage = context.getString(R.string.msg_error_authentication);
        }
        else if (error instanceof ServerError)
        {
            localizedMessage = context.getString(R.string.msg_error_server);
        }
        else if (error instanceof NetworkError)
        {
            localizedMessage = context.getString(R.string.msg_error_network);
        }
        else if (error instanceof ParseError)
        {
            localizedMessage = context.getString(R.string.msg_error_parse);
        }

        String message =
                context.getString(R.string.dlg_msg_volley_error, localizedMessage);

        showOKAlert(context, message, R.string.dlg_title_volley_error);
    }
}
