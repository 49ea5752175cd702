/*
 * Lists messages fetched through DataManager, turning each into a string map that a SimpleAdapter
 * binds to the listitem_message layout. onCreate starts the first load and the refresh menu item
 * repeats it with forceRefresh true. Tapping a row opens MessageDetailsActivity with the row
 * position. A long press offers delete, routed through TargetDialogFragment back into
 * createDialog. The messages field is shared state: getData replaces it with each list it formats,
 * and the context menu and delete callback index into it or remove from it. Row positions
 * therefore match it only while the adapter is built from that same list. A reauthentication reply
 * from DataManager clears login settings and moves to the login screen.
 */
package com.dalvivik.android.doorbl.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalvivik.android.doorbl.Constants;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.activity.LoginStep1Activity;
import com.dalvivik.android.doorbl.activity.MessageDetailsActivity;
import com.dalvivik.android.doorbl.data.DataCallback;
import com.dalvivik.android.doorbl.data.DataManager;
import com.dalvivik.android.doorbl.model.Message;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;
import com.dalvivik.android.util.Toaster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesFragment extends BugFixSherlockListFragment implements TargetDialogFragment.Target {
    private static final Logger logger = Logger
            .getLogger(MessagesFragment.class.getSimpleName(), 4);

    protected AppSettings appSettings;

    /**
     * Set only by getData, so it stays null until the first successful load and afterwards always
     * holds the list behind the current adapter.
     */
    protected List<Message> messages;

    protected String LIST_ITEM_ID = "id";

    protected String LIST_ITEM_NAME = "name";

    protected String LIST_ITEM_PHONE = "phone";

    protected String LIST_ITEM_MESSAGE = "message";

    protected String LIST_ITEM_DATE = "date";

    /**
     * Every method returns false. Returning false from onCreateActionMode aborts any action mode
     * started with this callback.
     */
    protected ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final com.actionbarsherlock.view.Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final com.actionbarsherlock.view.Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final com.actionbarsherlock.view.MenuItem item) {
            return false;
        }
    };

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("onCreate()");

        this.appSettings = AppSettings.getInstance(getActivity());
        // The first load passes forceRefresh false. Only the refresh menu item passes true.
        this.refreshMessages(false);

        this.setHasOptionsMenu(true);

    }

    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registering here, once the list view exists, makes a long press on a row open the
        // context menu built in onCreateContextMenu.
        this.registerForContextMenu(this.getListView());
    }

    protected void refreshMessages(final boolean forceRefresh) {
        DataManager.getInstance(getActivity().getApplicationContext()).getMessages(forceRefresh,
                new DataCallback<List<Message>>() {
                    @Override
                    public void onSuccess(final List<Message> output) {
                        final FragmentActivity activity = MessagesFragment.this.getActivity();
                        if (activity != null) {
                            // The from and to arrays pair up by position: name to textView_name,
                            // phone to textView_phoneNumber, message to textView_message and date
                            // to textView_date. The id key is stored in each map but bound to no
                            // view. getData also makes the new list the messages field.
                            MessagesFragment.this.setListAdapter(new SimpleAdapter(activity, MessagesFragment.this
                                    .getData(output), R.layout.listitem_message, new String[] {
                                MessagesFragment.this.LIST_ITEM_NAME, MessagesFragment.this.LIST_ITEM_PHONE,
                                MessagesFragment.this.LIST_ITEM_MESSAGE, MessagesFragment.this.LIST_ITEM_DATE,
                            },
                                    new int[] {
                                R.id.textView_name, R.id.textView_phoneNumber, R.id.textView_message,
                                R.id.textView_date,
                            }));
                        }
                    }

                    // Errors are ignored, so the list keeps the adapter it had before, or none on
                    // the first load.
                    @Override
                    public void onError(final Integer... errorResourceIds) {
                    }

                    @Override
                    public void onReauthenticate() {
                        // Both settings are cleared before the attachment check, so they change
                        // even if the fragment has already left its activity.
                        MessagesFragment.this.appSettings.setHasUserLogin(false);
                        MessagesFragment.this.appSettings.setRunSetupWizard(false);
                        final Activity activity = MessagesFragment.this.getActivity();
                        if (activity != null) {
                            final Context context = activity.getApplicationContext();
                            if (context != null) {
                                MessagesFragment.this.startActivity(new Intent(context, LoginStep1Activity.class));
                                activity.finish();
                                Toaster.toastLong(context, "You have to reauthenticate.");
                            }
                        }
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        logger.debug("onCreateOptionsMenu()");
        inflater.inflate(R.menu.fragment_messages, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        logger.debug("onOptionsItemSelected()");

        switch (item.getItemId()) {
        // A forced refresh rebuilds the adapter from a new list on success, and that list also
        // replaces messages.
        case R.id.menu_refresh:
            this.refreshMessages(true);
            return true;
        }

        return false;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final android.view.View v,
            final ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        // The context menu is a plain android.view menu, so the activity's own MenuInflater is
        // used rather than the one passed to onCreateOptionsMenu.
        this.getActivity().getMenuInflater().inflate(R.menu.context_fragment_messages, menu);

    }

    @Override
    public void onListItemClick(final ListView l, final android.view.View v, final int position, final long id) {

        final Intent intent = new Intent(this.getActivity().getApplicationContext(), MessageDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Only the row position is passed to the details screen, not the message itself.
        intent.putExtra(Constants.BUNDLE_MESSAGE_INDEX, position);

        this.startActivity(intent);

    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        // Context item selections are delivered to every fragment of the activity. A fragment not
        // visible to the user returns false so the visible one handles the click.
        if (!this.getUserVisibleHint()) {
            return false;
        }
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        // The row position indexes messages directly, which holds because the adapter rows were
        // built from this list in the same order.
        final Message selectedMessage = this.messages.get(position);

        switch (item.getItemId()) {
        case R.id.menu_delete:
            // Shown through a TargetDialogFragment, which comes back after a rotation.
            TargetDialogFragment.show(this, selectedMessage);
            return true;
        }

        return false;
    }

    /**
     * The delete dialog for the message given as item.
     */
    @Override
    public Dialog createDialog(final Serializable item) {
        // The message comes back through TargetDialogFragment as a Serializable, so after a
        // rotation this may be a restored copy rather than the object in messages.
        final Message selectedMessage = (Message) item;
        return new AlertDialog.Builder(getActivity())
                .setTitle("Delete message?")
                .setMessage("Are you sure you want to delete this message?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // getActivity() is read when Yes is clicked, while the dialog is showing.
                        // The application context is kept for the callbacks, which may run later.
                        final Context context = getActivity().getApplicationContext();
                        Toaster.toastLong(context, "Deleting...");
                        DataManager.getInstance(context).deleteMessage(selectedMessage,
                                new DataCallback<Message>() {
                                    @Override
                                    public void onSuccess(final Message output) {
                                        // remove uses equals, so a restored copy removes the
                                        // matching entry only if Message compares by value. The
                                        // adapter is then rebuilt, and getData reassigns messages
                                        // to the same list.
                                        MessagesFragment.this.messages.remove(selectedMessage);
                                        MessagesFragment.this.setListAdapter(new SimpleAdapter(
                                                context,
                                                MessagesFragment.this
                                                        .getData(MessagesFragment.this.messages),
                                                R.layout.listitem_message,
                                                new String[] {
                                                    MessagesFragment.this.LIST_ITEM_NAME,
                                                    MessagesFragment.this.LIST_ITEM_PHONE,
                                                    MessagesFragment.this.LIST_ITEM_MESSAGE,
                                                    MessagesFragment.this.LIST_ITEM_DATE,
                                                },
                                                new int[] {
                                                    R.id.textView_name, R.id.textView_phoneNumber,
                                                    R.id.textView_message, R.id.textView_date,
                                                }));
                                    }

                                    @Override
                                    public void onError(final Integer... errorResourceIds) {
                                        Toaster.toastLong(context,
                                                "Failed to delete message. Please try again later.");
                                    }

                                    @Override
                                    public void onReauthenticate() {
                                        // Unlike the reauthentication path in refreshMessages,
                                        // this clears only the login flag and leaves the setup
                                        // wizard setting as it is.
                                        MessagesFragment.this.appSettings.setHasUserLogin(false);
                                        // Skipped when this fragment is no longer attached.
                                        final Activity activity = getActivity();
                                        if (activity != null) {
                                            startActivity(new Intent(context, LoginStep1Activity.class));
                                            activity.finish();
                                            Toaster.toastLong(context, "You have to reauthenticate.");
                                        }
                                    }
                                });
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Builds one map per message under the LIST_ITEM keys, in list order, so row n shows
     * messages.get(n). The id is converted with toString, so every message needs a non-null id.
     */
    protected List<? extends Map<String, ?>> getData(final List<Message> messages) {

        // Assigning here keeps messages in step with whatever list the caller is about to show.
        this.messages = messages;

        final List<Map<String, String>> data = new ArrayList<Map<String, String>>();

        if (messages != null) {
            for (final Message message : messages) {
                final Map<String, String> dataMap = new HashMap<String, String>();
                dataMap.put(this.LIST_ITEM_ID, message.getId().toString());
                dataMap.put(this.LIST_ITEM_NAME, message.getName());
                dataMap.put(this.LIST_ITEM_PHONE, message.getPhoneNumber());
                dataMap.put(this.LIST_ITEM_MESSAGE, message.getMessage());
                // getRelativeDateTimeString gives a relative time for dates within a day and a
                // date with a time for older ones. For example, three hours ago shows as relative
                // and two days ago shows the date. A missing created date becomes an empty string.
                try {
                    dataMap.put(this.LIST_ITEM_DATE,
                            (message.getCreatedDate() != null ? DateUtils.getRelativeDateTimeString(
                                    this.getActivity(), message.getCreatedDate()
                                            .getTime(), DateUtils.SECOND_IN_MILLIS,
                                    DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL)
                                    .toString() : ""));
                } catch (final NullPointerException e) {
                    // Do nothing
                }
                // When formatting throws a NullPointerException, the map is still added without a
                // date entry, so the row shows the other fields.
                data.add(dataMap);
            }
            // A null input gives an empty list, so the adapter shows no rows while messages is set
            // to null.
            return data;
        } else {
            return data;
        }
    }

}
