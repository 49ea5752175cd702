/*
 * Pops up an incoming message carried in the intent extras: it may play a notification sound,
 * rebuilds a Message from the extras, and fills the name, phone, e-mail and text views. The e-mail
 * views are hidden when the e-mail is empty, and an empty text shows an italic placeholder.
 * Whether sound plays depends on three settings plus the time of day. The public invoke methods
 * take a View, as click handlers do, and dial the number, close the popup, or close it and turn
 * the popup setting off.
 */
package com.dalvivik.android.doorbl.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.model.Message;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;
import com.dalvivik.android.util.Toaster;
import com.dalvivik.util.StringUtil;

import java.io.IOException;

public class PopupActivity extends SherlockActivity {
    private static final Logger logger = Logger.getLogger(PopupActivity.class.getSimpleName(), 4);

    protected AppSettings appSettings;

    /**
     * Built once in onCreate from the extras and read again by invokeCallButton for the number to
     * dial.
     */
    protected Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appSettings = AppSettings.getInstance(getApplicationContext());  
        
        // Played before the layout is set, and depends only on the settings, not on the message.
        playNotificationSound();
        
        // Null when the intent carries no extras.
        message = getMessage(getIntent().getExtras());

        setContentView(R.layout.activity_popup);            

        TextView nameTextView = (TextView) findViewById(R.id.textView_name);
        nameTextView.setText(message.getName());

        TextView phoneNumberTextView = (TextView) findViewById(R.id.textView_phoneNumber);

        String phoneNumber = message.getPhoneNumber();
        phoneNumberTextView.setText("Phone number: " + phoneNumber);

        String email = message.getEmail();

        if (!StringUtil.isEmpty(email)) {
            TextView emailTextView = (TextView) findViewById(R.id.textView_email);
            emailTextView.setText(email);
        } else {
            // The header is hidden too, so no empty e-mail label is left on screen.
            findViewById(R.id.textView_email).setVisibility(View.GONE);
            findViewById(R.id.textView_emailHeader).setVisibility(View.GONE);
        }
        
        TextView messageTextView = (TextView) findViewById(R.id.textView_message);
        
        String messageText = message.getMessage();
        
        if (!StringUtil.isEmpty(messageText)) {
            messageTextView.setText(messageText);
        } else {
            messageTextView.setText("No message");
            messageTextView.setTypeface(null, Typeface.ITALIC);
        }
    }

    /**
     * Reads four string extras under the "message." keys and trims each one through
     * StringUtil.trim; no extras at all yields null rather than an empty Message.
     */
    protected Message getMessage(Bundle extras) {
        Message message = null;

        if (extras != null) {
            message = new Message();

            message.setName(StringUtil.trim(extras.getString("message.name")));
            message.setPhoneNumber(StringUtil.trim(extras.getString("message.phoneNumber")));
            message.setEmail(StringUtil.trim(extras.getString("message.email")));
            message.setMessage(StringUtil.trim(extras.getString("message.message")));
        }

        return message;
    }
    
    protected void playNotificationSound() {
        // Night only blocks the sound when night playback is off: at 23:30 with it off nothing
        // plays; at 14:00 the remaining checks decide.
        if (appSettings.playNotificationSoundAtNight() || !isNowNight()) {
            String notificationSoundUriString = appSettings.getNotificationSound();
            
            logger.debug("Notification sound set to [" + notificationSoundUriString + "]");
            
            // Sound needs both the enable flag and a stored sound URI.
            if (appSettings.playNotificationSound() && notificationSoundUriString != null) {                
                MediaPlayer mediaPlayer = new MediaPlayer();
                // The notification stream makes the sound follow the notification volume.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                // The player is released once the sound has played, or at once when it fails.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                try {
                    mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(notificationSoundUriString));
                    // prepare() loads the sound synchronously, so start() has a ready player.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
                catch (IllegalArgumentException e) {
                    logger.error("Got IllegalArgumentException while trying to play sound [" + notificationSoundUriString + "].");
                    mediaPlayer.release();
                }
                catch (SecurityException e) {
                    logger.error("Got SecurityException while trying to play sound [" + notificationSoundUriString + "].");
                    mediaPlayer.release();
                }
                catch (IllegalStateException e) {
                    logger.error("Got IllegalStateException while trying to play sound [" + notificationSoundUriString + "].");
                    mediaPlayer.release();
                }
                catch (IOException e) {
                    logger.error("Got IOException while trying to play sound [" + notificationSoundUriString + "].");
                    mediaPlayer.release();
                }
            }
        } else{
            logger.debug("Not playing sound now because it's night.");
        }        
    }
    
    /**
     * Night is hour 23 through hour 5: at 22:59 the hour is 22, which is not night, and at 06:00
     * the hour is 6, which is not night either.
     */
    protected boolean isNowNight() {
        Time today = new Time();
        today.setToNow();
        return today.hour > 22 || today.hour < 6;
    }

    public void invokeCallButton(View view) {
        try {

            // ACTION_DIAL opens a dialer with the number filled in; the user still has to place
            // the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + message.getPhoneNumber()));
            startActivity(callIntent);
        } catch (ActivityNotFoundException ex) {
            logger.error("Got ActivityNotFoundException while trying to make a call.", ex);

            Toaster.toastLong(getApplicationContext(), "Could not find any apps to make a call with.");
        }
    }

    public void invokeIgnoreButton(View view) {
        finish();
    }

    public void invokeIgnoreAndDisablePopupButton(View view) {
        // Turns the popup setting off before closing, so it applies to later messages as well.
        appSettings.setPopUpNotificationsWithPhoneNumber(false);
        finish();
    }
}
