/*
 * Shows a settings screen with two switches and the app version, backed by the private "MyPrefs"
 * shared preferences. Toggling instant balance calls DPXmlHandler.setInstantBalanceOptStatus. The
 * new state is stored only when that call returns true, and DPXmlHandler's shared message is then
 * displayed. The biometric switch is shown only when Useful reports biometrics available;
 * otherwise the stored approval is forced to false. The screen is locked to portrait whenever the
 * fragment resumes.
 */
package com.zenvinix.dpdroidcore.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvinix.dpdroidcore.R;

public class AppSettingsFragment extends Fragment implements XMLReturnInterface {

    private Switch chkInstantBalance;
    private Switch chkBiometric;
    private TextView txtOutput;
    private TextView txtVersion;
    private AsyncDataAccess _adaData = null;

    public AppSettingsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means no layout parameters from the container are applied
        // to the root view.
        View rootView = inflater.inflate(R.layout.instant_balance, null);

        /* Hook Up Controls *************************************************/
        txtOutput = rootView.findViewById(R.id.txtConfigOutput);
        txtVersion = rootView.findViewById(R.id.txtConfigVersion);
        chkBiometric = rootView.findViewById(R.id.chkConfigBiometrics);
        chkInstantBalance = rootView.findViewById(R.id.chkInstantBalance);

        /* Assign Settings Info *********************************************/
        SharedPreferences sprPrefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // The stored state is applied before the listener is attached, so restoring it does not
        // trigger the opt-in call. It defaults to false when never saved.
        chkInstantBalance.setChecked(sprPrefs.getBoolean("UseInstantBalanceBool", false));

        Useful.setBackgroundTint(chkInstantBalance);

        /* Handle Events ****************************************************/
        chkInstantBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written only when this call reports success, so a failed call
                // leaves the stored value unchanged.
                boolean bRet = new DPXmlHandler().setInstantBalanceOptStatus(isChecked);
                if (bRet) {
                    SharedPreferences sprPrefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edShare = sprPrefs.edit();
                    edShare.putBoolean("UseInstantBalanceBool", isChecked);
                    // commit writes synchronously, so the value is on disk before the message is
                    // shown.
                    edShare.commit();
                }
                // The message is shown whether or not the call succeeded.
                txtOutput.setText(DPXmlHandler.msg);
            }
        });

        if (Useful.isBiometricAvailable()) {
            rootView.findViewById(R.id.pnlConfigBiometric).setVisibility(View.VISIBLE);
            // Same ordering as above: the checked state is set before the listener exists, so
            // nothing is written on restore.
            chkBiometric.setChecked(sprPrefs.getBoolean("ApprovedBiometricBool", false));

            Useful.setBackgroundTint(chkBiometric);

            chkBiometric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences sprPrefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spe = sprPrefs.edit();
                    spe.putBoolean("ApprovedBiometricBool", isChecked);
                    spe.commit();
                }
            });
        } else {
            /* Disable Biometrics Setting Change if Biometrics not available */
            SharedPreferences.Editor spe = sprPrefs.edit();
            // Clears any earlier approval, so a device without biometrics never keeps the setting
            // on.
            spe.putBoolean("ApprovedBiometricBool", false);
            spe.commit();

            // No listener is attached in this branch, so this only updates the display.
            chkBiometric.setChecked(false);

        }

        txtVersion.setText(getVersionInfo());

        return rootView;
    }

    /**
     * Returns "Version:<name> Build:<code>". If the package lookup fails, the name stays empty and
     * the build number stays -1.
     */
    private String getVersionInfo() {
        PackageInfo pinfo;
        int versionNumber = -1;
        String versionName = "";
        try {
            pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pinfo.versionName;
            versionNumber = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        return String.format("Version:%s Build:%d", versionName, versionNumber);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDetach() {
        // Cancels without an alert, so no callback reaches the activity while the fragment
        // detaches.
        if (_adaData != null)
            _adaData.CancelThread(false);
        super.onDetach();
    }

    @Override
    public void XMLReturning(int XmlCall, boolean bSuccess, String sAlertMsg, Object Caller, Object Tag) { }
}
