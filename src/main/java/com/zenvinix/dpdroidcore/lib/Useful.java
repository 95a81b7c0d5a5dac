/*
 * Shared static state and helpers for the app's screens. Server-supplied style values sit in
 * static fields that the view helpers read when styling buttons, switches, backgrounds, animations
 * and the status bar. The session timeout works through a LastHidden timestamp in the default
 * SharedPreferences, written by setAppLastHiddenTime and compared by checkForTimeout. appContext
 * must be assigned before loadMap, setBackground's image path, isBiometricAvailable or
 * getPackageInfo run, since each reads it. loadBrowser reuses one tagged BrowserFragment and keeps
 * it in fragBrowser.
 */
package com.zenvinix.dpdroidcore.lib;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Switch;

import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvinix.dpdroidcore.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

public class Useful {

    //Preference Keys
    static final String PREF_LASTASKEDDATE = "lastAskedDate";
    static final String PREF_USE_INSTANT_BALANCE = "UseInstantBalanceBool";
    static final String PREF_APPROVED_BIOMETRIC = "ApprovedBiometricBool";

    static final String PREF_PASSWORD = "oldtoken";
    static final String PREF_USERNAME = "username";

    //Other
    private final static long MAX_HIDDEN_TIME = 300000;
    static final int XMLCall_Logon = 1;
    static final int XMLCall_GetAccounts = 3;
    static final int XMLCall_DepositCheck = 16;
    static final int XMLCALL_GetAccountInstantBalance = 27;

    /**
     * Shared context for helpers that take none as a parameter; loadMap casts it to Activity, so
     * it must hold an Activity when that method runs.
     */
    static Context appContext;

    //Settings
    static String loginToken = "";
    static String sessionGuid;
    static String versionName = "";
    static Boolean versionIsSunset = false;
    static String sunsetMessage = "Please upgrade to the latest version";
    static Boolean bAcceptedRdcDisclosure = false;
    static Boolean bHasSharedBranching = false;
    static String fullname = "";
    static String sRDCMessage = "";
    static String sUrlFindAtm = "";
    static String sUrlFindSharedBranch = "";
    /**
     * Stays at 0,0 until another default map position is assigned.
     */
    static LatLng mapDefaultCoord = new LatLng(0, 0);

    //Menu Keys
    static String MENU_KEY_IN_CODE_REMOTE_DEPOSIT = "itmnativedeposit";
    static String MENU_KEY_IN_CODE_MAPS = "itmnativemap";
    static String MENU_KEY_IN_CODE_SETTINGS = "itmnativesettings";
    static String MENU_KEY_IN_CODE_CONTACT = "itmnativecontact";
    static String MENU_KEY_IN_CODE_LOGOFF = "itmnativelogoff";
    static String MENU_KEY_IN_CODE_ENROLL = "itmenroll";

    //Other
    static Bitmap imgFrontHolder = null;
    static Bitmap imgBackHolder = null;
    static String sDepositErrorMessage = null;
    static int iAutoTryFront = 0;
    static int iAutoTryBack = 0;

    //App Style Settings
    static String sHomePageUrl = "{uri}/MobMRM.aspx?token={tkn}&IsMobileApp=1";
    static String sContactLink = "";
    static String sIVRLink = "";
    static String fontName = "Roboto";
    static String animationStyle = "";
    static String bgImage = "";
    static Boolean bgImageTile = false;
    /**
     * Default colors kept until other values are assigned; colorPrimary, colorMenuHeader and
     * colorMenuHeaderText all start at the same #eeeeee.
     */
    static int colorAlertText = Color.parseColor("#ff0000");
    public static int colorAccentText = Color.parseColor("#000000");
    public static int colorBgLight = Color.parseColor("#ffffff");
    public static int colorDefaultText = Color.parseColor("#000000");
    public static int colorMenuHeader = Color.parseColor("#eeeeee");
    public static int colorMenuHeaderText = Color.parseColor("#eeeeee");
    public static int colorPrimary = Color.parseColor("#eeeeee");
    static boolean buttonStyle = true;
    static boolean bgImageInsideApp = true;
    static int colorLinkText = Color.parseColor("#0077CC");
    static int colorSecondary = Color.parseColor("#ffffff");
    static int colorTertiary = Color.parseColor("#000000");
    static int colorQuaternary = Color.parseColor("#000000");
    static Boolean promptForThirdPartySite = false;
    /**
     * Replaced on each loadBrowser call by the newly created or found fragment, so this first
     * instance only serves until then.
     */
    static BrowserFragment fragBrowser = new BrowserFragment();

    /**
     * Checks whether or not the app has been invisible for too long and the user needs to log in again.
     */
    static boolean checkForTimeout(Context context)
    {
        //Check to see if it's been more than 5 minutes. If so, force login
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, so with nothing stored any current time exceeds 0 + 300000 ms
        // and the check reports a timeout.
        long lastHidden = sharedPref.getLong("LastHidden",0);

        // Strictly greater: hidden at T, the check is still false at T + 300000 ms and true from T
        // + 300001 ms on.
        return (System.currentTimeMillis() > (lastHidden + MAX_HIDDEN_TIME));
    }

    /**
     * Sets the last hidden time to now.
     */
    static void setAppLastHiddenTime(Context context)
    {
        setAppLastHiddenTime(context, 0);
    }

    /**
     * Sets the last hidden time to now plus the given number of minutes.
     */
    static void setAppLastHiddenTime(Context context, long addMinutes)
    {
        // addMinutes of 10 stores now + 600000 ms, so checkForTimeout stays false for 15 minutes
        // instead of 5; a negative value shortens the window.
        long hiddenTime = System.currentTimeMillis() + (addMinutes * 60000);
        // commit() writes to disk before returning, unlike apply().
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("LastHidden", hiddenTime).commit();
    }

    /**
     * Pops up a message to the user
     */
    static void OkayAlert(Context ctx, String msg, String title, final AlertInterface callback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setMessage(msg);
        alertDialog.setTitle(title);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null callback is allowed and the dialog just closes; a given callback receives
                // null as its argument.
                if (callback != null) callback.DialogDismissed(null);
            }
        });
        // Being cancelable, the dialog can close by back press or outside tap without Ok, and then
        // the callback is not run.
        alertDialog.setCancelable(true);
        alertDialog.create().show();
    }

    /**
     * Sends the user to a particular URL within a fragment.
     */
    static boolean loadBrowser(FragmentManager fm, String url, String title)
    {
        // The shorter overloads fill in no disclosure and empty success and failure messages.
        return loadBrowser(fm, url, title, DisclosureType.DISCLOSURETYPE_None, "");
    }

    /**
     * Sends the user to a particular URL within a fragment.
     */
    static boolean loadBrowser(FragmentManager fm, String url, String title, DisclosureType dtDisclosure)
    {
        return loadBrowser(fm, url, title, dtDisclosure, "");
    }

    /**
     * Sends the user to a particular URL within a fragment.
     */
    static boolean loadBrowser(FragmentManager fm, String url, String title, DisclosureType dtDisclosure, String successMessage)
    {
        return loadBrowser(fm, url, title, dtDisclosure, successMessage, "");
    }

    /**
     * Sends the user to a particular URL within a fragment. This particular method allows for a disclosure, which must be clicked through before moving on.
     */
    static boolean loadBrowser(FragmentManager fm, String url, String title, DisclosureType dtDisclosure, String successMessage, String failedMessage)
    {
        // The "Browser" tag marks the one browser fragment. The else branch acts on the instance
        // found under this tag, which after a recreation is the restored one.
        Fragment f = fm.findFragmentByTag("Browser");
        FragmentTransaction ft = fm.beginTransaction();
        if (f == null) {
            // On first use the values travel as fragment arguments, so the fragment can read them
            // when it is created and again after recreation.
            Bundle bundle = new Bundle();
            bundle.putString("Url", url);
            bundle.putString("Title", title);
            // Stored as the enum ordinal, so reordering DisclosureType's constants changes what a
            // saved bundle means.
            bundle.putInt("DisclosureType", dtDisclosure.ordinal());
            bundle.putString("SuccessMessage", successMessage);
            bundle.putString("FailedMessage", failedMessage);
            fragBrowser = new BrowserFragment();
            fragBrowser.setArguments(bundle);
            // Added into R.id.content_frame under the Browser tag, which the lookup above finds on
            // later calls.
            ft.add(R.id.content_frame, fragBrowser, "Browser");
        }
        else
        {
            fragBrowser = (BrowserFragment) f;
            // For an existing fragment the fields are set directly, navigate() loads the new url,
            // and show() reveals it if it was hidden.
            fragBrowser.prepFields(url,title,successMessage, failedMessage, dtDisclosure);
            fragBrowser.navigate();
            ft.show(fragBrowser);
        }
        ft.commit();
        // Returns true on every path.
        return true;
    }

    /**
     * Opens up the map.
     */
    static void loadMap(int intMapType)
    {
        //Make sure we have ACCESS_FINE_LOCATION permission
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)
        {
            //Permission not granted
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            // Request code 0; this call only asks for the permission and does not start the map.
            ActivityCompat.requestPermissions((Activity) appContext, permissions, 0);
        }
        else
        {
            Intent i = new Intent(appContext, DPMap2.class);
            // The map type travels to DPMap2 as an int extra.
            i.putExtra("MapType", intMapType);
            appContext.startActivity(i);
        }
    }

    //Sets the BG image, if we can, and will default to the bgColor otherwise.
    static void setBackground(View view, boolean bgImageInApp)
    {
        try {
            // An empty bgImage clears the background entirely rather than using colorBgLight.
            if (bgImage.equals("")) {
                view.setBackground(null);
            } else if (bgImageInApp) {
                //Background image
                Bitmap bgBitmap;
                // A value starting with http in any case, https included, is fetched over the
                // network on the calling thread; anything else is decoded as Base64 image data.
                if (bgImage.toLowerCase().startsWith("http"))
                {
                    //If this is a URL, download the image, don't decode
                    URL urlBgImage = new URL(bgImage);
                    // try-with-resources closes the stream even when decoding throws.
                    try (InputStream isBgImage = (InputStream) urlBgImage.getContent()) {
                        bgBitmap = BitmapFactory.decodeStream(isBgImage);
                    }
                }
                else {
                    byte[] decodedBytes = Base64.decode(bgImage, Base64.DEFAULT);
                    bgBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                }
                BitmapDrawable drawableBackground = new BitmapDrawable(appContext.getResources(), bgBitmap);
                view.setBackground(drawableBackground);
            } else {
                //Turn off BG image for this button
                view.setBackgroundColor(colorBgLight);
            }
        }catch (Exception ex){
            // Any exception from the download, the decoding or the view call falls back to the
            // plain colorBgLight background.
            Log.e("Error loading BG image", ex.toString(), ex);
            view.setBackgroundColor(colorBgLight);
        }
    }

    /**
     * Tries to match the style of the switch to fit with the theme of the app
     */
    static void setBackgroundTint(Switch sw)
    {
        int onColor = colorPrimary;
        // When the primary color equals the light background a checked thumb in it would not stand
        // out, so colorSecondary is used; with the defaults #eeeeee and #ffffff the primary is
        // kept.
        if (colorPrimary == colorBgLight) onColor = colorSecondary;

        // ColorStateList takes the first matching state set, so order matters: disabled first,
        // then checked, with the empty set as the fallback for enabled and unchecked.
        int states[][] = {{-android.R.attr.state_enabled}, {android.R.attr.state_checked}, {}};
        // Thumb colors pair by index with the states: disabled gets colorSecondary, checked gets
        // onColor, the rest gray.
        int thumbColors[] = {colorSecondary, onColor, Color.GRAY};

        ColorStateList thumbList = new ColorStateList(states, thumbColors);
        sw.setThumbTintList(thumbList);

        int trackColors[] = {Color.GRAY, Color.LTGRAY};
        ColorStateList trackList = new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, trackColors);
        sw.setTrackTintList(trackList);
        // OVERLAY blends the tint with the track drawable instead of replacing its color.
        sw.setTrackTintMode(PorterDuff.Mode.OVERLAY);
    }

    /**
     * Sets a button (or other input type) to use a style specified on the server.
     */
    static void prepButton(Button btn, boolean isSubmitButton)
    {
        if (buttonStyle){
            // Submit buttons are filled with the primary color and outlined in the secondary,
            // other buttons swap the two; both use colorAccentText for text.
            if (isSubmitButton) setRoundedDrawable(btn, colorPrimary, colorSecondary, colorAccentText);
            else setRoundedDrawable(btn, colorSecondary, colorPrimary, colorAccentText);
        } else {
            // With buttonStyle off, buttons look like links: link-colored text on a transparent
            // background.
            btn.setTextColor(colorLinkText);
            btn.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The shorter overloads reuse bgColor as the outline and colorDefaultText for text.
     */
    static void setRoundedDrawable(View btn, int bgColor){
        setRoundedDrawable(btn, bgColor, bgColor, colorDefaultText);
    }
    static void setRoundedDrawable(View btn, int bgColor, int outlineColor){
        setRoundedDrawable(btn, bgColor, outlineColor, colorDefaultText);
    }
    static void setRoundedDrawable(View btn, int bgColor, int outlineColor, int txtColor){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // Radius 10 and stroke width 2 are in pixels, so they look smaller on dense screens.
        gradientDrawable.setCornerRadius(10);
        gradientDrawable.setColor(bgColor);
        // A transparent outline color adds no stroke at all.
        if (outlineColor != Color.TRANSPARENT) gradientDrawable.setStroke(2, outlineColor);
        btn.setBackground(gradientDrawable);
        // Matched by class name rather than by type, so only views whose class name contains
        // Button get the text color.
        if (btn.getClass().getName().contains("Button")) {
            ((Button) btn).setTextColor(txtColor);
        }
    }

    /**
     * Hides the open keyboard.
     */
    static void hideKeyboard(Activity activity) {
        try {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
            // With no focused view, getCurrentFocus returns null; the exception that follows is
            // caught and logged and the keyboard is left as is.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            Log.e("KeyBoardUtil", ex.toString(), ex);
        }
    }

    static boolean isBiometricAvailable() {
        // Only BIOMETRIC_SUCCESS keeps this true; each other result, including codes reaching the
        // default branch, makes it false.
        Boolean bAvailable = true;
        BiometricManager biometricManager = BiometricManager.from(appContext);
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("MY_APP_TAG", "No biometric features available on this device.");
                bAvailable = false;
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
                bAvailable = false;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("MY_APP_TAG", "The user hasn't associated " +
                        "any biometric credentials with their account.");
                bAvailable = false;
                break;
            default:
                bAvailable = false;
                break;
        }
        return bAvailable;
    }

    /**
     * Animates the view on screen
     */
    static void animateView(View v)
    {
        ObjectAnimator animX, animY;
        // Only "scale" is matched ignoring case; "dropin" and "fade" must be lowercase, and any
        // other value, empty included, leaves the view unanimated.
        if (animationStyle.toLowerCase().equals("scale")){
            AnimatorSet animScale = new AnimatorSet();
            // Both axes grow from 0 to 0.9 over 2000 ms, so the view ends at 90% of its size.
            animX = ObjectAnimator.ofFloat(v, "scaleY", 0.0f, .9f);
            animY = ObjectAnimator.ofFloat(v, "scaleX", 0.0f, .9f);
            animScale.setDuration(2000);
            animScale.playTogether(animY, animX);
            animScale.start();
        } else if (animationStyle.equals("dropin")) {
            // Starts the view its own height plus 10 px above its place; if it is not laid out
            // yet, getHeight is 0 and it drops only 10 px.
            animY = ObjectAnimator.ofFloat(v, "translationY", -(v.getHeight() + 10), 0);
            animY.setDuration(2000);
            animY.start();
        }else if (animationStyle.equals("fade")) {
            // Alpha is set to 0 first so the fade starts from invisible; the ViewPropertyAnimator
            // starts by itself without start().
            v.setAlpha(0.0f);
            v.animate().alpha(1.0f).setDuration(2000);
        }
    }

    /**
     * Sets the top of the screen to the main color of the app.
     */
    static void setStatusBarColor(Window w)
    {
        //Removes the translucent background
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The window must draw system bar backgrounds for setStatusBarColor to take effect.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(colorPrimary);
    }

    /**
     * Returns the PackageInfo, which has access to details about the currently running version of the app
     */
    static PackageInfo getPackageInfo()
    {
        PackageInfo packageInfo = null;
        try {
             // GET_ACTIVITIES also fills the activities list of the result.
             packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Null when the package lookup fails, so callers must check before reading fields such as
        // versionName.
        return  packageInfo;
    }

    static String formatCurrency(BigDecimal amount)
    {
        // Always US dollars whatever the device locale, e.g. 1234.5 becomes $1,234.50.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        return format.format(amount);
    }
}
