/*
 * Shows one message in full, taking it in onCreate from the hosting MessageDetailsActivity at the
 * position given by the "index" argument and filling the layout's text views in onCreateView. The
 * message field is read by the menu and delete code, so onCreate must run first. The options menu
 * hides call, SMS and e-mail items when the message lacks the phone number or address they need,
 * and each remaining item hands off to another app through an intent. Delete goes through
 * TargetDialogFragment, which calls createDialog. A confirmed delete runs through DataManager,
 * then reports back to the activity or sends the user to login.
 */
package com.dalvivik.android.doorbl.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.activity.LoginStep1Activity;
import com.dalvivik.android.doorbl.activity.MessageDetailsActivity;
import com.dalvivik.android.doorbl.data.DataCallback;
import com.dalvivik.android.doorbl.data.DataManager;
import com.dalvivik.android.doorbl.model.Message;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;
import com.dalvivik.android.util.Toaster;
import com.dalvivik.util.StringUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * Implementing TargetDialogFragment.Target lets the delete dialog be rebuilt from createDialog
 * when the dialog fragment is recreated.
 */
public class MessageDetailsFragment extends BugFixSherlockFragment implements TargetDialogFragment.Target {
    private static final Logger logger = Logger.getLogger(MessageDetailsFragment.class.getSimpleName(), 4);

    protected AppSettings appSettings;

    protected Message message;

    protected String LIST_ITEM_ID = "id";
    protected String LIST_ITEM_NAME = "name";
    protected String LIST_ITEM_PHONE = "phone";
    protected String LIST_ITEM_MESSAGE = "message";
    protected String LIST_ITEM_DATE = "date";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("onCreate()");

        appSettings = AppSettings.getInstance(getActivity());
        setHasOptionsMenu(true);

        // The cast requires the host activity to be a MessageDetailsActivity, and getArguments()
        // must not be null. Bundle.getInt gives 0 when "index" is absent, so a missing argument
        // selects the first message.
        message = ((MessageDetailsActivity) getActivity()).getMessage(getArguments().getInt("index"));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView()");
        View myFragmentView = inflater.inflate(R.layout.fragment_message_details, container, false);

        ((TextView) myFragmentView.findViewById(R.id.textView_name)).setText(message.getName());
        ((TextView) myFragmentView.findViewById(R.id.textView_phoneNumber)).setText(message.getPhoneNumber());
        ((TextView) myFragmentView.findViewById(R.id.textView_email)).setText(message.getEmail());

        // With no created date the date view is left untouched, so it shows whatever the layout
        // sets. Otherwise the long date and the time are joined with one space, both in the
        // device's locale format.
        Date date = message.getCreatedDate();
        if (date != null) {
            ((TextView) myFragmentView.findViewById(R.id.textView_date)).setText(DateFormat.getLongDateFormat(
                    getSherlockActivity()).format(date)
                    + " " + DateFormat.getTimeFormat(getSherlockActivity()).format(date));
        }

        ((TextView) myFragmentView.findViewById(R.id.textView_message)).setText(message.getMessage());

        return myFragmentView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        logger.debug("onPrepareOptionsMenu()");
        // Items are removed each time the menu is prepared, so a message without a phone number
        // loses both the call and SMS entries, and one without an e-mail address loses the mail
        // entry.
        if (StringUtil.isEmpty(message.getPhoneNumber())) {
            menu.removeItem(R.id.menu_call);
            menu.removeItem(R.id.menu_send_sms);
        }
        if (StringUtil.isEmpty(message.getEmail())) {
            menu.removeItem(R.id.menu_send_mail);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        logger.debug("onOptionsItemSelected()");

        // Returning true marks the item as handled. Any other id returns false so the activity or
        // other fragments can still handle it.
        switch (item.getItemId()) {
        case R.id.menu_delete:
            invokeDelete();
            return true;
        case R.id.menu_call:
            invokeCall();
            return true;
        case R.id.menu_send_mail:
            invokeSendEmail();
            return true;
        case R.id.menu_send_sms:
            invokeSendSms();
            return true;
        }

        return false;
    }

    protected void invokeCall() {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in and leaves placing the
            // call to the user.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + message.getPhoneNumber()));
            startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            logger.error("Got ActivityNotFoundException while trying to make a call.", e);
            Toaster.toastLong(getActivity().getApplicationContext(), "Could not find any apps to make a call with.");
        }
    }

    protected void invokeSendEmail() {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            // Only spaces are escaped in the next step, so "Re: Ding dong!" becomes
            // "Re:%20Ding%20dong!". The address itself is appended as it is.
            String uriString = ("mailto:" + message.getEmail() + "?subject=Re: Ding dong!&body=");
            uriString = uriString.replace(" ", "%20");
            Uri uri = Uri.parse(uriString);
            sendIntent.setData(uri);
            // The chooser lets the user pick among every app that handles mailto. The catch below
            // covers the case where the system cannot start it.
            startActivity(Intent.createChooser(sendIntent, "Send e-mail..."));
        } catch (ActivityNotFoundException e) {
            logger.error("Got ActivityNotFoundException while trying to send e-mail.", e);
            Toaster.toastLong(getActivity().getApplicationContext(), "Could not find any apps to send an e-mail with.");
        }
    }

    protected void invokeSendSms() {
        try {
            // An sms: URI with ACTION_VIEW opens a messaging app addressed to the number, with no
            // body filled in.
            Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("sms:"
                    + message.getPhoneNumber()));
            startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            logger.error("Got ActivityNotFoundException while trying to send SMS.", e);
            Toaster.toastLong(getActivity().getApplicationContext(),
                    "Could not find any apps to send an SMS with.");
        }
    }

    protected void invokeDelete() {
        // Shown through a TargetDialogFragment under the tag "dialog"; it comes back after a
        // rotation.
        TargetDialogFragment.show(this, null);
    }

    /**
     * The delete dialog for this page's message; item is not used.
     */
    @Override
    public Dialog createDialog(Serializable item) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Delete message?")
                .setMessage("Are you sure you want to delete this message?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The application context is captured here so the toasts in the callbacks
                        // below still have a context after the fragment detaches. Only the
                        // activity-dependent steps check getActivity().
                        final Context context = MessageDetailsFragment.this.getActivity()
                                .getApplicationContext();
                        Toaster.toastLong(context, "Deleting...");
                        // The callback can run after the fragment has left its activity, which is
                        // why onSuccess and onReauthenticate check getActivity() before using it.
                        DataManager.getInstance(context).deleteMessage(message,
                                new DataCallback<Message>() {
                                    @Override
                                    public void onSuccess(Message output) {
                                        // Skipped when this fragment is no longer attached.
                                        if (getActivity() != null) {
                                            ((MessageDetailsActivity) MessageDetailsFragment.this.getActivity())
                                                    .messageIsDeleted(message);
                                        }
                                    }

                                    @Override
                                    public void onError(Integer... errorResourceIds) {
                                        // This toast uses the captured application context, so it
                                        // still shows when the fragment is no longer attached.
                                        Toaster.toastLong(context,
                                                "Failed to delete message. Please try again later.");
                                    }

                                    @Override
                                    public void onReauthenticate() {
                                        // The login flag is cleared even when the fragment is
                                        // detached. Only the screen change depends on an attached
                                        // activity.
                                        appSettings.setHasUserLogin(false);
                                        if (getActivity() != null) {
                                            startActivity(new Intent(context, LoginStep1Activity.class));
                                            MessageDetailsFragment.this.getActivity().finish();
                                            Toaster.toastLong(context, "You have to reauthenticate.");
                                        }
                                    }
                                });
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No clicks only close the dialog and leave the message as it is.
                        dialog.dismiss();
                    }
                }).create();
    }

}
