/*
 * Keeps the app's account, login and notification settings in the context's default
 * SharedPreferences, one key per value. getInstance hands out one shared instance. Its getters
 * read straight from the preferences with a fixed default, and its setters write through one
 * cached editor and commit at once. Some getters fall back across keys, so a general name or email
 * that has been stored overrides the one saved from Facebook or Google sign-in. signOut resets the
 * login, wizard, account and cookie entries in one pass.
 */
package com.dalvivik.android.doorbl.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvivik.android.util.Logger;

public class AppSettings {

    /**
     * Built at INFO level, so Logger filters out the debug calls in this class and they print
     * nothing.
     */
    private static final Logger logger = Logger.getLogger(AppSettings.class.getSimpleName(), Log.INFO);

    /**
     * Shared instance, created on the first getInstance call, that holds the preferences of the
     * context passed then.
     */
    protected static AppSettings appSettings;

    /**
     * Numeric codes for how the user signed in, stored under KEY_LOGIN_TYPE.
     */
    public static final int ACCOUNT_TYPE_LOGIN = 1;
    public static final int ACCOUNT_TYPE_FACEBOOK = 2;
    public static final int ACCOUNT_TYPE_GOOGLE = 3;

    protected static final String KEY_REG_ID_UPLOADED = "reg_id_uploaded";
    protected static final String KEY_HAS_USER_LOGIN = "has_user_login";
    protected static final String KEY_WIZARD_RUN = "wizard_run";
    protected static final String KEY_LOGIN_TYPE = "login_type";

    protected static final String KEY_GOOGLE_ACCOUNT = "google_account";
    protected static final String KEY_GOOGLE_TOKEN = "google_token";
    protected static final String KEY_GOOGLE_NAME = "google_name";
    protected static final String KEY_GOOGLE_UID = "google_uid";

    protected static final String KEY_FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
    protected static final String KEY_FACEBOOK_EMAIL = "facebook_email";
    protected static final String KEY_FACEBOOK_NAME = "facebook_name";
    protected static final String KEY_FACEBOOK_UID = "facebook_uid";
    protected static final String KEY_FACEBOOK_USERNAME = "facebook_username";

    protected static final String KEY_EMAIL = "email";
    protected static final String KEY_PHONE_NUMBER = "phone_number";

    protected static final String KEY_LAST_USERNAME = "last_username";
    protected static final String KEY_DISPLAY_WELCOME_TAB = "display_welcome_tab";
    protected static final String KEY_AUTH_COOKIE = "auth_cookie";
    protected static final String KEY_NAME = "name";
    protected static final String KEY_LAST_MESSAGE = "last_messasge";
    protected static final String KEY_NOTIFICATION_SOUND = "notification_sound";

    protected static final String KEY_PLAY_NOTIFICATION_SOUND = "play_notification_sound";
    protected static final String KEY_PLAY_NOTIFICATION_SOUND_AT_NIGHT = "play_notification_sound_at_night";
    protected static final String KEY_DEFAULT_NOTIFICATION_SOUND = "default_notification_sound";
    protected static final String KEY_BLINK_LED = "blink_led";
    protected static final String KEY_VIBRATE = "vibrate";
    protected static final String KEY_POP_UP_NOTIFICATIONS = "pop_up_notifications";
    protected static final String KEY_NUM_OF_RUNS = "num_of_runs";
    protected static final String KEY_NOTIFY_WATCH = "notify_watch";


    protected SharedPreferences sharedPreferences;
    /**
     * Created lazily by getEditor and then reused by every setter, so all writes go through this
     * one object.
     */
    protected SharedPreferences.Editor editor;

    /**
     * Protected so that callers go through getInstance; the default preferences are looked up once
     * here.
     */
    protected AppSettings(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only the first call's context is used; once the instance exists, the contexts of later calls
     * are ignored.
     */
    public static AppSettings getInstance(Context context) {
        if (appSettings == null) {
            logger.debug("Instaniating app settings.");
            appSettings = new AppSettings(context);
        }
        return appSettings;
    }

    /**
     * Every setter calls this and commits right away; commit writes synchronously, and the setters
     * drop its boolean result.
     */
    protected SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = sharedPreferences.edit();
        }
        return editor;
    }

    public boolean isRegistrationIdUploaded() {
        // Unset means false, so a fresh install counts as not uploaded; signOut also sets it back
        // to false.
        return sharedPreferences.getBoolean(KEY_REG_ID_UPLOADED, false);
    }

    public void setRegistrationIdUploaded(boolean isUploaded) {
        getEditor().putBoolean(KEY_REG_ID_UPLOADED, isUploaded).commit();
    }

    public boolean hasUserLogin() {
        return sharedPreferences.getBoolean(KEY_HAS_USER_LOGIN, false);
    }

    public void setHasUserLogin(boolean userIsLoggedIn) {
        getEditor().putBoolean(KEY_HAS_USER_LOGIN, userIsLoggedIn).commit();
    }

    /**
     * Returns true if the user has run through the configuration wizard
     */
    public boolean hasRunSetupWizard() {
        return sharedPreferences.getBoolean(KEY_WIZARD_RUN, false);
    }

    public void setRunSetupWizard(boolean wizardHasBeenRun) {
        getEditor().putBoolean(KEY_WIZARD_RUN, wizardHasBeenRun).commit();
    }

    /**
     * Returns -1 when nothing was saved, which matches none of the ACCOUNT_TYPE constants.
     */
    public int getLoginType() {
        return sharedPreferences.getInt(KEY_LOGIN_TYPE, -1);
    }

    public void setLoginType(int loginType) {
        getEditor().putInt(KEY_LOGIN_TYPE, loginType).commit();
    }


    public String getGoogleAccount() {
        return sharedPreferences.getString(KEY_GOOGLE_ACCOUNT, null);
    }

    public void setGoogleAccount(String account) {
        getEditor().putString(KEY_GOOGLE_ACCOUNT, account).commit();
    }

    public String getGoogleToken() {
        return sharedPreferences.getString(KEY_GOOGLE_TOKEN, null);
    }

    public void setGoogleToken(String token) {
        getEditor().putString(KEY_GOOGLE_TOKEN, token).commit();
    }

    public void setGoogleName(String name) {
        getEditor().putString(KEY_GOOGLE_NAME, name).commit();
    }

    public void setGoogleUid(String uid) {
        getEditor().putString(KEY_GOOGLE_UID, uid).commit();
    }

    public String getGoogleUid() {
        return sharedPreferences.getString(KEY_GOOGLE_UID, null);
    }

    public void setFacebookAccess(String token) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(KEY_FACEBOOK_ACCESS_TOKEN, token);
        editor.commit();
    }

    public String getFacebookToken() {
        return sharedPreferences.getString(KEY_FACEBOOK_ACCESS_TOKEN, null);
    }

    /**
     * Writes all four Facebook fields in one commit; passing nulls, as signOut does, removes those
     * keys.
     */
    public void setFacebookUserinfo(String uid, String username, String email, String name) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(KEY_FACEBOOK_UID, uid);
        editor.putString(KEY_FACEBOOK_USERNAME, username);
        editor.putString(KEY_FACEBOOK_EMAIL, email);
        editor.putString(KEY_FACEBOOK_NAME, name);
        editor.commit();
    }

    public String getFacebookUid() {
        return sharedPreferences.getString(KEY_FACEBOOK_UID, null);
    }

    public String getFacebookUsername() {
        return sharedPreferences.getString(KEY_FACEBOOK_USERNAME, null);
    }

    public String getFacebookEmail() {
        return sharedPreferences.getString(KEY_FACEBOOK_EMAIL, null);
    }

    /**
     * Storing null, as signOut does, removes the key, so getEmail falls back to the Facebook
     * email.
     */
    public void setEmail(String email) {
        getEditor().putString(KEY_EMAIL, email).commit();
    }


    public String getEmail() {
        // KEY_EMAIL wins; if it is absent the Facebook email is used, else null. Both lookups run
        // on every call because the fallback is evaluated as an argument.
        return sharedPreferences.getString(KEY_EMAIL, sharedPreferences.getString(KEY_FACEBOOK_EMAIL, null));
    }

    public boolean shouldDisplayWelcomeTab() {
        // Unset means true, so the welcome tab shows until false is stored, and signOut restores
        // true.
        return sharedPreferences.getBoolean(KEY_DISPLAY_WELCOME_TAB, true);
    }

    public void setShouldDisplayWelcomeTab(boolean shouldDisplayWelcomeTab) {
        getEditor().putBoolean(KEY_DISPLAY_WELCOME_TAB, shouldDisplayWelcomeTab).commit();
    }

    public String getAuthCookie() {
        logger.debug("Settings returning cookie");
        return sharedPreferences.getString(KEY_AUTH_COOKIE, null);
    }

    public void setAuthCookie(String authCookie) {
        logger.debug("Settings setting cookie");
        getEditor().putString(KEY_AUTH_COOKIE, authCookie).commit();
    }

    /**
     * Each setter below commits on its own, so this makes twelve separate commits rather than one
     * write. Login type, name, phone number, last username, run count, last message and
     * notification choices are kept.
     */
    public void signOut() {
		/* Sign out settings */
        setHasUserLogin(false);

        /* Setup settings */
        setRunSetupWizard(false);

        /* Facebook settings */
        setFacebookAccess(null);
        setFacebookUserinfo(null, null, null, null);

        /* Setup settings */
        setShouldDisplayWelcomeTab(true);

        /* General settings */
        setEmail(null);
        setAuthCookie(null);

        /* Google settings */
        setGoogleAccount(null);
        setGoogleName(null);
        setGoogleToken(null);
        setGoogleUid(null);

        setRegistrationIdUploaded(false);
    }

    public String getName() {
        // Tries KEY_NAME, then the Facebook name, then the Google name. Example: if only
        // google_name "A" is stored, the result is "A"; once setName stores "B", the result is
        // "B".
        return sharedPreferences.getString(KEY_NAME, sharedPreferences.getString(KEY_FACEBOOK_NAME, sharedPreferences.getString(KEY_GOOGLE_NAME, null)));
    }

    public void setName(String name) {
        getEditor().putString(KEY_NAME, name).commit();
    }

    public String getPhoneNumber() {
        return sharedPreferences.getString(KEY_PHONE_NUMBER, null);
    }

    public void setPhoneNumber(String phoneNumber) {
        getEditor().putString(KEY_PHONE_NUMBER, phoneNumber).commit();
    }

    public String getLastMessage() {
        return sharedPreferences.getString(KEY_LAST_MESSAGE, null);
    }

    public void setLastMessage(String message) {
        getEditor().putString(KEY_LAST_MESSAGE, message).commit();
    }

    public String getNotificationSound() {
        // A sound stored under KEY_NOTIFICATION_SOUND wins. Otherwise the URI from
        // setDefaultNotificationSound is used, else null.
        return sharedPreferences.getString(KEY_NOTIFICATION_SOUND, sharedPreferences.getString(KEY_DEFAULT_NOTIFICATION_SOUND, null));
    }

    /**
     * Defaults differ per option: sound, LED, pop-ups and watch notify are on unless stored, while
     * night sound and vibrate are off.
     */
    public boolean playNotificationSound() {
        return sharedPreferences.getBoolean(KEY_PLAY_NOTIFICATION_SOUND, true);
    }

    public boolean playNotificationSoundAtNight() {
        return sharedPreferences.getBoolean(KEY_PLAY_NOTIFICATION_SOUND_AT_NIGHT, false);
    }

    public void setDefaultNotificationSound(String uri) {
        getEditor().putString(KEY_DEFAULT_NOTIFICATION_SOUND, uri).commit();
    }

    public boolean displayLed() {
        return sharedPreferences.getBoolean(KEY_BLINK_LED, true);
    }

    public boolean vibrate() {
        return sharedPreferences.getBoolean(KEY_VIBRATE, false);
    }

    public boolean popUpNotificationsWithPhoneNumber() {
        return sharedPreferences.getBoolean(KEY_POP_UP_NOTIFICATIONS, true);
    }

    public void setPopUpNotificationsWithPhoneNumber(boolean popUpNotificationsWithPhoneNumber) {
        getEditor().putBoolean(KEY_POP_UP_NOTIFICATIONS, popUpNotificationsWithPhoneNumber).commit();
    }

    public void setLastUsername(String lastUsername) {
        getEditor().putString(KEY_LAST_USERNAME, lastUsername).commit();
    }

    public String getLastUsername() {
        return sharedPreferences.getString(KEY_LAST_USERNAME, null);
    }

    public int getNumberOfRuns() {
        return sharedPreferences.getInt(KEY_NUM_OF_RUNS, 0);
    }

    public void incNumberOfRuns() {
        // Read then write: on an empty store the first call saves 0 + 1 = 1 and the next saves 2.
        getEditor().putInt(KEY_NUM_OF_RUNS, getNumberOfRuns() + 1).commit();
    }

    public boolean shouldNotifyWatch() {
        return sharedPreferences.getBoolean(KEY_NOTIFY_WATCH, true);
    }

}
