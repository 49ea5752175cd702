/*
 * Shows the loaded messages as swipeable pages, one MessageDetailsFragment per message, opening at
 * the index passed in the launching intent. onCreate asks DataManager for the messages, and only
 * in its success callback stores the list in the shared messages field, installs the pager adapter
 * and attaches the title indicator, so pages and getMessage depend on that callback having run. A
 * reauthentication result clears the login flags and moves to the login screen instead.
 * messageIsDeleted removes an entry at runtime, shifting the current page before the list shrinks
 * and then refreshing the adapter and indicator.
 */
package com.dalvivik.android.doorbl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvivik.android.doorbl.Constants;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.data.DataCallback;
import com.dalvivik.android.doorbl.data.DataManager;
import com.dalvivik.android.doorbl.fragment.MessageDetailsFragment;
import com.dalvivik.android.doorbl.model.Message;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;
import com.dalvivik.android.util.Toaster;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;

public class MessageDetailsActivity extends SherlockFragmentActivity {
    private static final Logger logger = Logger.getLogger(MessageDetailsActivity.class.getSimpleName(), 4);

    protected AppSettings appSettings;

    /**
     * Null until the load callback assigns it, so getMessage guards against that; afterwards
     * messageIsDeleted removes entries from it in place.
     */
    protected List<Message> messages;
    /**
     * Starts from the intent and is then kept equal to the page being shown by the listener below;
     * it only decides which page the pager opens on.
     */
    protected int currentMessageIndex;

    protected ViewPager viewPager;
    protected TitlePageIndicator titlePageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built from the message list, which loads only below, so a recreated
        // screen builds them anew: restored pages would find no message to show.
        super.onCreate(null);

        setContentView(R.layout.activity_message_details);

        appSettings = AppSettings.getInstance(getApplicationContext());

        // A missing extra defaults to 0, which opens the first message.
        currentMessageIndex = getIntent().getIntExtra(Constants.BUNDLE_MESSAGE_INDEX, 0);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        titlePageIndicator = (TitlePageIndicator) findViewById(R.id.titlePageIndicator);

        DataManager dataManager = DataManager.getInstance(getApplicationContext());

        dataManager.getMessages(false, new DataCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> result) {
                messages = result;

                // The adapter is built inside the callback, so getCount never runs while messages
                // is still null.
                viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                    @Override
                    public int getCount() {
                        return messages.size();
                    }

                    @Override
                    public Fragment getItem(int position) {
                        MessageDetailsFragment messageDetailsFragment = new MessageDetailsFragment();
                        Bundle bundle = new Bundle();
                        // Only the position travels to the fragment; the message itself stays in
                        // this activity's list.
                        bundle.putInt("index", position);

                        messageDetailsFragment.setArguments(bundle);

                        return messageDetailsFragment;
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        int currentItem = viewPager.getCurrentItem();

                        if (position < currentItem) {
                            return "Newer";
                        } else if (position > currentItem) {
                            return "Older";
                        } else {
                            return "" + (position + 1) + " of " + getCount();
                        }
                    }
                });

                // The pager is positioned before the indicator is attached, so the indicator
                // starts on the chosen page.
                viewPager.setCurrentItem(currentMessageIndex);

                titlePageIndicator.setViewPager(viewPager);
            }

            @Override
            public void onReauthenticate() {
                appSettings.setHasUserLogin(false);
                appSettings.setRunSetupWizard(false);
                startActivity(new Intent(getApplicationContext(), LoginStep1Activity.class));
                finish();

                Toaster.toastLong(getApplicationContext(), "You have to reauthenticate.");
            }

            @Override
            public void onError(Integer... errorResourceIds) {
                Toaster.toastLong(getApplicationContext(), "Failed to load messages.");
            }
        });

        // Set on the indicator, which forwards the pager's page events.
        titlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentMessageIndex = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While a swipe is in progress this is the leftmost visible page, so the index
                // follows the drag before the page settles.
                currentMessageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        logger.debug("onCreateOptionsMenu()");

        getSupportMenuInflater().inflate(R.menu.activity_message_details, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation just closes the screen, and the 0, 0 transition removes the exit
                // animation.
                finish();
                overridePendingTransition(0, 0);
                consumed = true;

                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Returns null before the messages have loaded; once loaded the index must be within the list
     * or List.get throws.
     */
    public Message getMessage(int index) {
        Message message = null;

        if (messages != null) {
            message = messages.get(index);
        }

        return message;
    }

    /**
     * Deleting the last remaining message closes the screen rather than leaving an empty pager.
     */
    public void messageIsDeleted(Message message) {
        if (messages.size() == 1) {
            finish();
        } else {
            int index = messages.indexOf(message);
            int currentItem = viewPager.getCurrentItem();

            // With 4 messages, current item 2 and index 2 deleted, the pager moves to item 1;
            // after removal item 1 is still the same message and 3 pages remain. Deleting an entry
            // to the right of a non-zero current item moves nothing.
            if (currentItem >= index && currentItem > 0) {
                // Move to the left.
                viewPager.setCurrentItem(currentItem - 1);
            } else if (currentItem == 0) {
                // This is the leftmost fragment. Just move back and forth to have this fragment's initializers re-run with the updated index.
                viewPager.setCurrentItem(1);
                viewPager.setCurrentItem(0);
            }

            // The entry is removed only after the pager has moved, so that move happens while the
            // adapter still reports the old count.
            messages.remove(index);

            // Both must be told, otherwise the pager keeps the old page count and the indicator
            // keeps stale titles.
            viewPager.getAdapter().notifyDataSetChanged();
            titlePageIndicator.notifyDataSetChanged();
        }
    }
}
