/*
 * Runs the sign-in screen. On creation it caches theme colours and this activity in Useful's
 * static fields. loadSettings then reads server settings through DPXmlHandler, wires the
 * voice-call, biometric and Enter-key paths, and restores a remembered username from the "MyPrefs"
 * preferences. Every login, whether from the button, the Enter key or a biometric success, goes
 * through doLogin, which hands the credentials to AsyncDataAccess. XMLReturning gets the outcome,
 * stores or clears the remembered values and opens MainMenu. The remembered password sits in the
 * "oldtoken" preference as AES/GCM ciphertext under a key kept in the Android Keystore.
 */
package com.zenvinix.dpdroidcore.lib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvinix.dpdroidcore.R;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Implementing XMLReturnInterface lets this activity be passed to AsyncDataAccess as the receiver
 * whose XMLReturning method handles the login outcome.
 */
public class LoginActivity extends AppCompatActivity implements XMLReturnInterface {
    private Button btnLogin;
    private TextView outputMessage;
    private EditText userName;
    private EditText passWord;
    private Switch chkSave;
    private ImageButton btnBio;
    /**
     * Static, so it outlives this instance; doLogin falls back to it only for a saved login whose
     * username box is empty.
     */
    public static String lastUsername = "";
    /**
     * loadSettings fills this with the decrypted remembered password when a username is saved;
     * doLogin and XMLReturning fall back to it when the password box is empty.
     */
    public static String lastPassword = "";


    /**
     * Set up the login screen
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Set before any Useful helper below runs, so those helpers can reach this activity
        // through the shared field.
        Useful.appContext = this;

        // These colours must be cached before loadSettings, because loadInstantBalance reads
        // Useful.colorBgLight for the account list background.
        Useful.colorAccentText = getResources().getColor(R.color.ola_color_accent_text);
        Useful.colorAlertText = getResources().getColor(R.color.ola_color_alert_text);
        Useful.colorBgLight = getResources().getColor(R.color.ola_color_bg_light);
        Useful.colorPrimary = getResources().getColor(R.color.ola_color_primary);
        Useful.colorSecondary = getResources().getColor(R.color.ola_color_secondary);
        Useful.colorTertiary = getResources().getColor(R.color.ola_color_tertiary);
        Useful.colorQuaternary = getResources().getColor(R.color.ola_color_quaternary);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.hide();

        outputMessage = findViewById(R.id.outputMessage);

        Button btnForgotPassword = findViewById(R.id.btnForgotPassword);
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmResetPassword();
            }
        });

        Button btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });

        ImageView clientLogo = findViewById(R.id.clientLogo);
        clientLogo.setImageResource(R.drawable.client_logo);

        userName = findViewById(R.id.userName);
        passWord = findViewById(R.id.passWord);
        chkSave = findViewById(R.id.chkRemember);
        btnLogin = findViewById(R.id.btnLogin);
        btnBio = findViewById(R.id.btnBiometric);
        Button btnFindUs = findViewById(R.id.btnFindUs);

        // Runs after every view field is looked up, because it writes to outputMessage, btnLogin,
        // userName, passWord, chkSave and btnBio. It can return early, but the styling below still
        // runs either way.
        loadSettings();

        Useful.prepButton(btnLogin, true);
        Useful.prepButton(btnFindUs, false);
        Useful.prepButton(btnForgotPassword, false);
        Useful.prepButton(btnRegister, false);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin(false);
            }

        });

        btnFindUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Useful.loadMap(1);
            }
        });

        LinearLayout layout = findViewById(R.id.customLayout);
        // Tapping empty space closes the keyboard; returning false leaves the touch unconsumed so
        // other handling still sees it.
        layout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        chkSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the switch wipes the stored username, password and biometric flag at
                // once, without waiting for a login. Checking it restores nothing. loadSettings
                // checks the switch before this listener exists, so restoring a user does not
                // trigger a wipe.
                if (!isChecked)
                    clearSecureValues(false);
            }
        });

        Useful.setRoundedDrawable(findViewById(R.id.pnlLogin), Useful.colorBgLight , Useful.colorPrimary);
        Useful.setBackgroundTint(chkSave);
        Useful.setStatusBarColor(getWindow());

        Useful.setBackground(layout,true);

        Useful.animateView(findViewById(R.id.pnlLogin));
    }

    /**
     * Display confirmation message to prompt user whether they want to call the credit union
     */
    private void callIvr() {
        // The three checks are independent, not else-if. The explanation dialog and an immediate
        // permission request can both appear on one tap. The call confirmation shows only if the
        // permission is already granted at this moment, so a fresh grant takes effect on the next
        // tap.
        if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.CALL_PHONE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("Allow Phone Permission");
            builder.setMessage("Phone Permission is required to start a call to the credit union. Please accept and press Contact Us again.");
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestPhonePermission();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPhonePermission();
        }

        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Calling Credit Union")
                    .setMessage("Are you sure you want to call "+Useful.sIVRLink+"?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // ACTION_CALL dials directly instead of opening the dialer, which is
                            // why the CALL_PHONE permission is checked above.
                            String uri = "tel:" + Useful.sIVRLink;
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                        }
                    }).setNegativeButton("No", null).show();
        }
    }


    /**
     * Load preferences required to create a session
     */
    private void loadSettings() {

        // Static base address; doRegister builds the enrollment page URL from it.
        DPXmlHandler.uri = getString(R.string.uri);
        Useful.sContactLink = getString(R.string.phone_num);
        Useful.sRDCMessage = String.format(getString(R.string.rdc_message), getString(R.string.cu_short_name));

        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            // On NameNotFoundException the catch is empty, so Useful.versionName keeps whatever
            // value it already had.
            Useful.versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        final DPXmlHandler dpHandler = new DPXmlHandler();

        // With no active connection, everything below is skipped: the settings fetch, the voice
        // and biometric setup, the Enter-key handler and restoring the remembered username.
        if (!this.isNetworkAvailable()) {
            outputMessage.setText("No Internet Connection");
            return;
        }

        dpHandler.getSettings();

        Button btnVoice = findViewById(R.id.btnVoice);

        // Reads Useful.sIVRLink after getSettings. The voice button is wired only when a number is
        // set and the device reports telephony; otherwise it is removed from the layout.
        if (Useful.sIVRLink.length() > 0 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            btnVoice.setOnClickListener(view -> callIvr());
            Useful.prepButton(btnVoice, false);
        } else {
            btnVoice.setVisibility(View.GONE);
        }

        // An out-of-date version hides the login button and returns before the biometric prompt
        // and the Enter-key handler are set up.
        if (Useful.versionIsSunset) {
            btnLogin.setVisibility(View.GONE);
            outputMessage.setText(Useful.sunsetMessage);
            Useful.OkayAlert(this, Useful.sunsetMessage, "App Version out of date", null);
            return;
        }

        Executor mainExecutor = ContextCompat.getMainExecutor(this);
        // Only a successful authentication acts; errors and failed attempts just call the defaults
        // and leave the user on the password form.
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, mainExecutor, new
            BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                loginViaBiometric();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric Login")
                .setDescription("Log in using your biometric credential.")
                .setNegativeButtonText("Cancel and use password")
                .build();

        passWord.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {

                // Only the key-down of Enter triggers a login, so a single press does not log in
                // twice; returning true consumes it, while every other key passes through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode ==
                        KeyEvent.KEYCODE_ENTER)) {
                    doLogin(false);
                    return true;
                }

                return false;
            }
        });

        SharedPreferences settings = getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        // An empty string means no user is remembered; every later restore step checks for it.
        String sUsername = settings.getString("username", "");

        try {
            // The instant-balance token preference is dropped each time this screen loads its
            // settings.
            SharedPreferences.Editor edit = settings.edit();
            edit.remove(getString(R.string.pref_instant_bal_token));
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean useBiometric;
        // getBoolean throws ClassCastException when the key holds a non-boolean value; the catch
        // deletes that entry and treats the option as off.
        try{
            useBiometric= settings.getBoolean("ApprovedBiometricBool", false);
        } catch (Exception e) {
            settings.edit().remove("ApprovedBiometricBool").apply();
            useBiometric = false;
        }

        boolean useInstantBal;
        try{
            useInstantBal= settings.getBoolean("UseInstantBalanceBool", false);
        } catch (Exception e) {
            settings.edit().remove("UseInstantBalanceBool").apply();
            useInstantBal = false;
        }

        // Restores the remembered user. The switch is checked before its listener is attached, and
        // lastPassword is filled from the sealed preference so doLogin(true) can use it.
        if (!sUsername.equals("")) {
            userName.setText(sUsername);
            chkSave.setChecked(true);
            lastPassword = getStoredPassword();

            // The button becomes visible whenever the biometric flag is set. It gets a click
            // handler only when canAuthenticate returns success or none-enrolled; any other result
            // leaves it visible with no handler.
            if (useBiometric) {
                btnBio.setVisibility(View.VISIBLE);
                if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                    btnBio.setOnClickListener(view -> biometricPrompt.authenticate(promptInfo));
                } else if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                    btnBio.setOnClickListener(view -> biometricPrompt.authenticate(promptInfo));
                }
            }

            // With instant balance on, focus is not moved to the password box.
            if (!useInstantBal)
                passWord.requestFocus();
        }

        // The prompt opens on its own only if the username, the decrypted password and the
        // biometric flag are all present. For example, an empty "oldtoken" gives lastPassword ""
        // and no automatic prompt.
        if (sUsername.length() > 0 && lastPassword.length() > 0 && useBiometric)
            biometricPrompt.authenticate(promptInfo);

        if (!sUsername.equals("") && useInstantBal)
            loadInstantBalance(sUsername);
    }

    /**
     * Ask the user for permission to place phone calls
     */
    private void requestPhonePermission() {
        final String[] list = {Manifest.permission.CALL_PHONE};
        // Request code 0; the result is not handled here, and callIvr simply rechecks the
        // permission on the next tap.
        ActivityCompat.requestPermissions(this, list, 0);
    }

    /**
     * After user's biometric credential is confirmed, authentication occurs as if entered
     */
    private void loginViaBiometric() {
        try {
            SharedPreferences settings = getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            boolean blError = false;
            // getStoredPassword returns "" rather than null on any failure, so the length test is
            // what catches a missing or undecryptable password.
            String password = getStoredPassword();

            String sPref = settings.getString("username", "");
            String sEntered = getEnteredUserName();

            // The box must still hold the remembered username. If it was edited from "alice" to
            // "bob", the mismatch wipes the stored values and shows a toast instead of logging in.
            if (password == null || password.length() <= 0 || sEntered.length() <= 0 || !sEntered.equals(sPref))
                blError = true;

            if (blError)
                clearSecureValues(true);
            else
                doLogin(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads accounts and balances from the credit union's server without the user having to log in
     */
    private void loadInstantBalance(String username) {
        try {
            String password = getStoredPassword();
            String entered = getEnteredUserName();

            // Needs both a decryptable stored password and a username in the box; otherwise
            // nothing is fetched and the list stays empty.
            if (password.length() > 0 && entered.length() > 0) {
                DPXmlHandler handler = new DPXmlHandler();
                // A login is made with the stored password before the balances are requested, and
                // the list is then built from the static DPXmlHandler.accounts.
                handler.doLogin(username, password, true);
                handler.getInstantBalance(username);

                ListView listView = findViewById(R.id.lvInstantBalance);

                ArrayList<String> accounts = new ArrayList<>();

                // The adapter holds only friendly names. getView looks accounts up by position in
                // DPXmlHandler.accounts, so that list must keep the same order and size while the
                // adapter is shown.
                for (int i = 0; i < DPXmlHandler.accounts.size(); i++) {
                    accounts.add(DPXmlHandler.accounts.get(i).friendlyName);
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.account, R.id.acctListItemAccount, accounts) {

                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        TextView textAccount = view.findViewById(R.id.acctListItemAccount);
                        TextView textCur = view.findViewById(R.id.acctListItemCurBalance);
                        TextView textAvail = view.findViewById(R.id.acctListItemAvailBalance);
                        TextView textType = view.findViewById(R.id.acctListItemDescription);
                        Account account = DPXmlHandler.accounts.get(position);

                        textAccount.setText(account.MaskNumber());
                        textCur.setText(formatCurrency(account.currentBal));
                        textAvail.setText(formatCurrency(account.availBal));

                        // The description appears only when it differs from the friendly name. The
                        // else branch clears it, because recycled row views would otherwise keep
                        // stale text.
                        if (!account.description.equals(account.friendlyName))
                            textType.setText(account.description);
                        else
                            textType.setText("");

                        textAccount.setTypeface(null, Typeface.BOLD);

                        // Caps the text columns at 400 pixels.
                        textAccount.setMaxWidth(400);
                        textCur.setMaxWidth(400);
                        textAvail.setMaxWidth(400);

                        return view;
                    }
                };

                listView.setAdapter(adapter);
                listView.setBackgroundColor(Useful.colorBgLight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the user's password that is saved to their phone (if Remember Me was selected)
     */
    private String getStoredPassword() {
        String password = "";

        try {
            SharedPreferences sp = getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // The stored format is "iv:ciphertext", both parts Base64 without line wrapping, as
            // written by sealPassword. An empty value skips decryption and returns "". A malformed
            // value or a failed GCM tag check throws, the catch logs it, and "" is returned.
            String sealed = sp.getString("oldtoken", "");
            if (sealed.length() > 0) {
                String[] parts = sealed.split(":");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The IV comes from the first part; the 128-bit tag length must match the tag
                // sealPassword produced.
                cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
                password = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return password;
    }

    /**
     * Encrypts the password to be remembered with the Android Keystore's key, so that the stored
     * value alone does not reveal it. An empty password, or a failure, stores nothing.
     */
    private String sealPassword(String password) {
        try {
            // Stores "" for an empty password, which getStoredPassword reads as nothing saved.
            if (password.length() == 0) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher picks a fresh random one. It is read back with getIV
            // and stored before the colon so decryption can reuse it.
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the caller writes "" into "oldtoken", which leaves no password
            // remembered.
            return "";
        }
    }

    /**
     * The key for the remembered password; the Android Keystore makes it on first use and keeps it
     */
    private SecretKey passwordKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore takes no stream, so load is called with null.
        keyStore.load(null);
        // The key is made once under this alias and reused by every later seal and open. If the
        // alias is lost, passwords sealed earlier can no longer be decrypted.
        if (keyStore.containsAlias("RememberedPassword"))
            return (SecretKey) keyStore.getKey("RememberedPassword", null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding matches the "AES/GCM/NoPadding" transformation, and both purposes
        // let one key both seal and open.
        generator.init(new KeyGenParameterSpec.Builder("RememberedPassword",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Will return what's currently entered into the password text box
     */
    private String getEnteredPassword() {
        return passWord.getText().toString();
    }

    /**
     * Will return what's currently entered into the username text box
     */
    private String getEnteredUserName() {
        return userName.getText().toString();
    }

    /**
     * Convert big decimal number to currency format
     */
    private String formatCurrency(BigDecimal amt) {
        // Always formats in US currency style; for example, 1234.5 becomes "$1,234.50".
        return NumberFormat.getCurrencyInstance(Locale.US).format(amt);
    }

    /**
     * Show a long toast on the main thread
     */
    public void postToastMessage(final String msg) {
        // Posting to the main looper lets this be called from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Confirm that the user wants to send the forgot password request to the credit union
     */
    private void confirmResetPassword() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Forgot Password?");
        dialog.setMessage("Would you like to reset your password? This will send a message to the email on file.");
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                doForgotPassword();
            }
        });
        dialog.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Declining only closes the dialog.
                return;
            }
        });
        dialog.show();
    }

    /**
     * Attempt to log in using username and password provided
     */
    private void doLogin(boolean savedLogin) {
        try {
            // Clears any earlier message before the new attempt.
            outputMessage.setText("");
        } catch (Exception e) {
            Log.e("Credit Union Login", e.getMessage());
        }

        // Each value uses the box first, then the saved value only for a saved login. For example,
        // a box holding "alice" gives "alice"; an empty box with savedLogin true and lastUsername
        // "bob" gives "bob"; otherwise it is "" and a prompt is shown.
        String username =
                getEnteredUserName().length() > 0
                        ? getEnteredUserName()
                        :
                        (lastUsername.length() > 0 && savedLogin)
                                ? lastUsername
                                : "";
        String password =
                getEnteredPassword().length() > 0
                        ? getEnteredPassword()
                        :
                        (lastPassword.length() > 0 && savedLogin)
                                ? lastPassword
                                : "";

        // Empty credentials show a prompt and keep the login button visible for another try.
        if (username.equals("")) {
            outputMessage.setText(getString(R.string.login_userName));
            btnLogin.setVisibility(View.VISIBLE);
        } else if (password.equals("")) {
            outputMessage.setText(getString(R.string.login_password));
            btnLogin.setVisibility(View.VISIBLE);
        } else {
            try {
                // This activity is passed as the receiver; XMLReturning handles requests with code
                // Useful.XMLCall_Logon.
                new AsyncDataAccess(this)
                        .Logon(username, password, savedLogin);
            } catch (Exception e) {
                Log.e("Credit Union Login", e.getMessage());
            }
        }
    }

    /**
     * Needs a username in the box. The boolean result picks the alert wording, and the static
     * DPXmlHandler.msg carries the server's text in both cases.
     */
    private void doForgotPassword() {
        final String username = this.userName.getText().toString();

        if (username.isEmpty()) {
            Useful.OkayAlert(this, getString(R.string.forgotPassword_MissingUsernameError),
                    getString(R.string.forgotPassword_MissingUsernameErrorTitle), null);
        } else {
            final DPXmlHandler dpHandler = new DPXmlHandler();
            boolean validPassword = dpHandler.forgotPassword(username);

            if (validPassword)
                Useful.OkayAlert(this, DPXmlHandler.msg, getString(R.string.forgotPassword), null);
            else
                Useful.OkayAlert(this, "There was an error resetting your password.  " + DPXmlHandler.msg,
                        getString(R.string.forgotPassword), null);
        }
    }

    /**
     * Opens BrowserActivity on the enrollment page built from DPXmlHandler.uri. DisclosureType is
     * sent as its ordinal, so reordering that enum changes what the receiver sees.
     */
    private void doRegister() {
        Intent intent = new Intent(this, BrowserActivity.class);
        String uri = String.format("%s/EnrollOnlineBanking.aspx?IsMobileApp=1", DPXmlHandler.uri);

        try {
            intent.putExtra("Url", uri);
            intent.putExtra("Title", getString(R.string.register));
            intent.putExtra("SuccessMessage", getString(R.string.registerSuccessMsg));
            intent.putExtra("FailedMessage", "Please contact your credit union.");
            intent.putExtra("DisclosureType", DisclosureType.DISCLOSURETYPE_TOS.ordinal());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as no connection.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * On destroy of activity, do nothing
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handle the result of the attempted login
     */
    @Override
    public void XMLReturning(int requestCode, boolean success, String data, Object extra, Object extra2) {

        // Any other request code is ignored.
        if (requestCode == Useful.XMLCall_Logon) {
            if (success) {
                SharedPreferences settings = getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                String username = "";

                if (chkSave.isChecked()) {
                    // Uses the box first, then lastPassword. Unlike doLogin, this fallback applies
                    // whether or not the login was a saved one.
                    String password = getEnteredPassword().length() > 0
                            ? getEnteredPassword()
                            : (lastPassword.length() > 0
                                ? lastPassword
                                : "");
                    settings.edit().putString("oldtoken", sealPassword(password)).apply();
                    // The username is remembered only when the switch is on. Otherwise "" is
                    // written below, which loadSettings reads as no remembered user.
                    username = userName.getText().toString();
                } else {
                    // With the switch off, the box and all stored secure values are wiped.
                    userName.setText("");
                    clearSecureValues(false);
                }

                settings.edit().putString("username", username).apply();

                // Save the current time
                Useful.setAppLastHiddenTime(this);

                final Intent menuIntent = new Intent(LoginActivity.this, MainMenu.class);
                LoginActivity.this.startActivity(menuIntent);

                // Finishing removes the login screen, so Back from MainMenu does not return to it.
                LoginActivity.this.finish();
            } else {
                // On failure the server text in data is shown both as an alert and on the screen.
                btnLogin.setVisibility(View.VISIBLE);
                Useful.OkayAlert(this, data, "Login Error", null);
                outputMessage.setText(data);
            }
        }
    }

    /** Deletes the values stored to the phone for biometric authentication */
    private void clearSecureValues(Boolean showFailureToast) {
        try {
            // Backdates "lastAskedDate" by 30 days from now; on day 40 of a year it stores a time
            // on day 10.
            Calendar askDate = Calendar.getInstance();
            askDate.add(Calendar.DAY_OF_YEAR, -30);

            SharedPreferences settings = getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // Each key gets its own editor and apply rather than one batched commit.
            settings.edit().putString("username", "").apply();
            settings.edit().putString("oldtoken", "").apply();
            settings.edit().putBoolean("ApprovedBiometricBool", false).apply();
            settings.edit().putLong(
                    "lastAskedDate", askDate.getTime().getTime()).apply();
            settings.edit().putString(getString(R.string.pref_instant_bal_token), "").apply();

            // Only the biometric mismatch path asks for the toast; unchecking the switch and a
            // login without Remember Me clear silently.
            if (showFailureToast)
                postToastMessage("Unable to authenticate. Please enter credentials manually.");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hide the soft keyboard
     */
    protected void hideKeyboard(View v){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
