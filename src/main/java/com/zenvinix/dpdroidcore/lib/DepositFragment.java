/*
 * Drives the check-deposit screen. onCreateView wires the views, restores any photos kept in
 * Useful's holders, shows the limits and starts an asynchronous account fetch whose reply arrives
 * in XMLReturning. Each photo button goes through takePhoto to the camera. onActivityResult stores
 * the returned bitmap both in this class's statics and in Useful's holders, which submit then
 * reads. submit checks the amount, both photos and an account, then sends the Base64 JPEG images
 * with the chosen account. A successful deposit clears the holders, form and images and reloads
 * the limits; a failure keeps everything and records the error message in Useful.
 */
package com.zenvinix.dpdroidcore.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvinix.dpdroidcore.R;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Remote check deposit: the member picks an account, enters the amount and photographs both sides
 * of the check; the images go to the service as Base64 JPEG text.
 */
public class DepositFragment extends Fragment implements XMLReturnInterface {
    /**
     * These serve both as the camera request code and as the permission request code, so
     * onActivityResult can tell the front photo from the back.
     */
    private static final int REQUEST_FRONT = 1;
    private static final int REQUEST_BACK = 2;

    /** The photos as the camera returned them; MainMenu's back press clears them. */
    static Bitmap imgFrontOriginal = null;
    static Bitmap imgBackOriginal = null;

    /**
     * Filled only from a GetAccounts reply and handed to the spinner's adapter, so a spinner
     * position indexes this list directly in submit.
     */
    private final ArrayList<Account> _accounts = new ArrayList<>();
    private TextView _txtMessage;
    private Spinner _spnAccount;
    private EditText _txtAmount;
    private ImageView _imgFront, _imgBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.deposit, container, false);
        _txtMessage = rootView.findViewById(R.id.txtDepositMessage);
        _spnAccount = rootView.findViewById(R.id.spnDepositAccount);
        _txtAmount = rootView.findViewById(R.id.txtDepositAmount);
        _imgFront = rootView.findViewById(R.id.imgDepositFront);
        _imgBack = rootView.findViewById(R.id.imgDepositBack);
        Button btnFront = rootView.findViewById(R.id.btnDepositFront);
        Button btnBack = rootView.findViewById(R.id.btnDepositBack);
        Button btnSubmit = rootView.findViewById(R.id.btnDepositSubmit);

        Useful.prepButton(btnFront, false);
        Useful.prepButton(btnBack, false);
        Useful.prepButton(btnSubmit, true);
        btnFront.setOnClickListener(v -> takePhoto(REQUEST_FRONT));
        btnBack.setOnClickListener(v -> takePhoto(REQUEST_BACK));
        btnSubmit.setOnClickListener(v -> submit());
        // Restoring from Useful's holders keeps photos taken earlier when the fragment's view is
        // rebuilt; a null holder leaves the image empty.
        _imgFront.setImageBitmap(Useful.imgFrontHolder);
        _imgBack.setImageBitmap(Useful.imgBackHolder);

        getActivity().setTitle("Remote Deposit");
        showLimits();
        // The spinner stays empty until XMLReturning receives the GetAccounts reply.
        new AsyncDataAccess(getActivity(), this).GetAccounts(false);
        return rootView;
    }

    private void showLimits() {
        new DPXmlHandler().getRdcLimits();
        // trim drops the blank lines left when the leading or trailing message is empty: with an
        // empty Useful.sRDCMessage the text would start with two newlines, which trim removes.
        _txtMessage.setText(String.format("%s\n\nDaily limit %s, %s remaining today.\nMonthly limit %s, %s remaining this month.\n%s",
                Useful.sRDCMessage, Useful.formatCurrency(DPXmlHandler.rdcDailyLimit),
                Useful.formatCurrency(DPXmlHandler.rdcDailyRemaining), Useful.formatCurrency(DPXmlHandler.rdcMonthlyLimit),
                Useful.formatCurrency(DPXmlHandler.rdcMonthlyRemaining), DPXmlHandler.rdcLimitMessage).trim());
    }

    private void takePhoto(int requestCode) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The photo is taken on the next tap, once the permission is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
            return;
        }
        // Without an output location, the camera app returns a small bitmap in the result's "data"
        // extra, which onActivityResult reads.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a result without extras leaves the earlier photo and holders
        // untouched.
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) return;
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        if (requestCode == REQUEST_FRONT) {
            imgFrontOriginal = photo;
            Useful.imgFrontHolder = photo;
            _imgFront.setImageBitmap(photo);
        } else if (requestCode == REQUEST_BACK) {
            imgBackOriginal = photo;
            Useful.imgBackHolder = photo;
            _imgBack.setImageBitmap(photo);
        }
    }

    private void submit() {
        String sAmount = _txtAmount.getText().toString().trim();
        if (sAmount.isEmpty()) {
            Useful.OkayAlert(getActivity(), "Please enter the amount of the check.", "Remote Deposit", null);
        } else if (Useful.imgFrontHolder == null || Useful.imgBackHolder == null) {
            Useful.OkayAlert(getActivity(), "Please take a photo of the front and the back of the check.", "Remote Deposit", null);
        } else if (_spnAccount.getSelectedItemPosition() < 0) {
            Useful.OkayAlert(getActivity(), "Please choose the account to deposit into.", "Remote Deposit", null);
        } else {
            // Text such as "12.50" becomes the value 12.50; the same value is sent in both amount
            // arguments.
            BigDecimal amount = new BigDecimal(sAmount);
            Account account = _accounts.get(_spnAccount.getSelectedItemPosition());
            new AsyncDataAccess(getActivity(), this).DepositCheck(amount, amount, account.accountId, "", "", "",
                    toBase64(Useful.imgFrontHolder), toBase64(Useful.imgBackHolder), "");
        }
    }

    private static String toBase64(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 80 on the 0 to 100 JPEG scale; NO_WRAP keeps the Base64 text on one line with no
        // line breaks.
        image.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    public void XMLReturning(int XMLCallType, boolean success, String errorMessage, Object objResults, Object extraVals) {
        // The reply can arrive after the fragment has been detached, when getActivity would be
        // null; such replies are dropped.
        if (!isAdded()) return;
        if (XMLCallType == Useful.XMLCall_GetAccounts) {
            _accounts.clear();
            if (success) _accounts.addAll(DPXmlHandler.accounts);
            else Useful.OkayAlert(getActivity(), errorMessage, "Accounts", null);
            // The adapter is replaced even on failure, so the spinner then shows no accounts and
            // submit refuses to send.
            _spnAccount.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, _accounts));
        } else if (XMLCallType == Useful.XMLCall_DepositCheck) {
            if (success) {
                Useful.sDepositErrorMessage = null;
                // Clearing the holders makes submit demand new photos before the next deposit.
                Useful.imgFrontHolder = null;
                Useful.imgBackHolder = null;
                _imgFront.setImageBitmap(null);
                _imgBack.setImageBitmap(null);
                _txtAmount.setText("");
                showLimits();
            } else {
                Useful.sDepositErrorMessage = errorMessage;
            }
            // The service's message is shown in both cases; only the title says whether the
            // deposit went through.
            Useful.OkayAlert(getActivity(), errorMessage, success ? "Deposit Accepted" : "Deposit Failed", null);
        }
    }
}
