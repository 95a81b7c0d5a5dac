/*
 * Hosts the signed-in app inside a navigation drawer built from the menu groups and items that
 * DPXmlHandler loads, and routes each choice to a native screen, a phone call or email, or a web
 * page opened through Useful.loadBrowser. onCreate may show EulaAlert, opens the home page on a
 * fresh start and may offer to store credentials. getNavDrawerConfiguration builds the drawer,
 * onNavItemSelected turns a drawer id into a key, and doMenuItem acts on that key. Static fields
 * on Useful, DepositFragment and DPXmlHandler carry the shared session and deposit state. Back
 * presses, resume and regained focus feed the exit and timeout-logout paths.
 */
package com.zenvinix.dpdroidcore.lib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvinix.dpdroidcore.R;
import com.zenvinix.dpdroidcore.lib.navdrawer.AbstractNavDrawerActivity;
import com.zenvinix.dpdroidcore.lib.navdrawer.NavDrawerActivityConfiguration;
import com.zenvinix.dpdroidcore.lib.navdrawer.NavDrawerAdapter;
import com.zenvinix.dpdroidcore.lib.navdrawer.NavDrawerItem;
import com.zenvinix.dpdroidcore.lib.navdrawer.NavHeader;
import com.zenvinix.dpdroidcore.lib.navdrawer.NavMenuItem;
import com.zenvinix.dpdroidcore.lib.navdrawer.NavMenuSection;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class MainMenu extends AbstractNavDrawerActivity implements XMLReturnInterface {

	/**
	 * Public flag set to true when loadRdc shows the remote deposit disclosure page instead of the
	 * deposit screen.
	 */
	public boolean NeedsPopped = false;
	/**
	 * Back presses since the last reset; the press that finds it at 1 closes the activity.
	 */
	private int _iBackPress=0;



	// *************************************************************************
	public void ResetBackCount(){
		// Lets other code restart the two-press exit sequence.
		_iBackPress =0;
	}


	// *************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		EulaAlert alert = new EulaAlert(MainMenu.this);
		if (alert.notAccepted()) {
			alert.show();
		}

		// A null bundle means a fresh start; on recreation the saved fragments come back, so
		// loading the home page again would stack a second copy.
		if (savedInstanceState == null) {
			Useful.loadBrowser(getSupportFragmentManager(), Useful.sHomePageUrl, getString(R.string.home));
		}

		Useful.setStatusBarColor (getWindow ()); /// make the status bar the correct color

		// Stays set while this activity is the session's host; doLogout sets it back to null.
		Useful.appContext = this;

		promptForSavingBiometrics();
    }

	// *************************************************************************
	@Override
	protected NavDrawerActivityConfiguration getNavDrawerConfiguration() {
		// Must run first, because the array size and the loops below read the static lists this
		// call fills.
		new DPXmlHandler().getMenu(); /// This populates the menu groups and menu items

		// One slot per group, one per item, plus one for the header: 2 groups and 5 items give 8
		// slots. An item whose groupId matches no group is never placed, and its slot stays null
		// at the end.
		NavDrawerItem[] menu = new NavDrawerItem[DPXmlHandler.menuGroups.size() + DPXmlHandler.menuItems.size() + 1];

		// Slot 0 always holds the header with the user's full name under id -300.
		menu[0] = NavHeader.create(-300,Useful.fullname);

		try {
			int index = 1;

			for (MenuGroup group : DPXmlHandler.menuGroups) {
				menu[index] = NavMenuSection.create(group.groupId, group.displayText);
				index++;

				// Each section is followed straight away by the items carrying its groupId, so the
				// drawer lists every group with its items beneath it.
				for (CUIMenuItem menuItem : DPXmlHandler.menuItems.stream().filter(d -> d.groupId == group.groupId).collect(Collectors.toList())) {
					menu[index] = NavMenuItem.create(menuItem.itemId, menuItem.displayText, "", true, this);
					index++;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		NavDrawerActivityConfiguration navDrawerActivityConfiguration = new NavDrawerActivityConfiguration();
		navDrawerActivityConfiguration.setMainLayout(R.layout.main);
		navDrawerActivityConfiguration.setDrawerLayoutId(R.id.drawer_layout);
		navDrawerActivityConfiguration.setLeftDrawerId(R.id.left_drawer);
		navDrawerActivityConfiguration.setNavItems(menu);
		navDrawerActivityConfiguration.setDrawerShadow(R.drawable.drawer_shadow);
		navDrawerActivityConfiguration.setDrawerOpenDesc(R.string.drawer_open);
		navDrawerActivityConfiguration.setDrawerCloseDesc(R.string.drawer_close);
		navDrawerActivityConfiguration.setBaseAdapter(new NavDrawerAdapter(this, R.layout.navdrawer_item, menu));

		return navDrawerActivityConfiguration;
	}

	// *************************************************************************
	@Override
	protected void onNavItemSelected(int id) {
		// Maps the drawer id back to the item's keyInCode so drawer taps and direct calls to
		// doMenuItem share one path; an unknown id does nothing.
		List<CUIMenuItem> menuItemList = DPXmlHandler.menuItems.stream().filter(d -> d.itemId == id).collect(Collectors.toList());
		if (menuItemList.size() > 0) {
			doMenuItem(menuItemList.get(0).keyInCode);
		}
	}


	// *************************************************************************
	private void requestPhonePermission (){
		ActivityCompat.requestPermissions(
				this,
				new String[]{Manifest.permission.CALL_PHONE}, 0);
	}

	// *************************************************************************
	public void doMenuItem(String tag){
		try {
			// Only the first item with this keyInCode is used; with no match, only the enroll key
			// below has any effect.
			List<CUIMenuItem> menuItemList = DPXmlHandler.menuItems.stream().filter(d -> tag.equals(d.keyInCode)).collect(Collectors.toList());
			FragmentManager fm = getSupportFragmentManager();

			if (menuItemList.size() > 0) {
				CUIMenuItem menuItem = menuItemList.get(0);

				// The prefix check is case-sensitive, while each branch compares the lowercased
				// tag, so the Useful key constants only match if they are all lowercase.
				if (tag.startsWith("itmNative")) {
					// Only the settings branch commits this transaction; every other branch leaves
					// it unused.
					FragmentTransaction ft = fm.beginTransaction();

					if (tag.toLowerCase().equals(Useful.MENU_KEY_IN_CODE_REMOTE_DEPOSIT)) {
						loadRdc();
					} else if (tag.toLowerCase().equals(Useful.MENU_KEY_IN_CODE_SETTINGS)) {
						Fragment currentfrag = new AppSettingsFragment();
						ft.replace(R.id.content_frame, currentfrag);
						ft.commit();
					} else if (tag.toLowerCase().equals(Useful.MENU_KEY_IN_CODE_MAPS)) {
						Useful.loadMap(1);
					} else if (tag.toLowerCase().equals(Useful.MENU_KEY_IN_CODE_CONTACT)) {
						TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A contact link that starts with http is a web page; any other value is
						// treated as a phone number.
						if (Useful.sContactLink.startsWith("http")) {
							Useful.loadBrowser(fm, Useful.sContactLink, getString(R.string.contact_us));
						}
						else {
							//// Checks if you have a phone first, then if you have permissions...
							if ((telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
								// With no phone hardware, an email to the address in
								// R.string.email is offered instead of a call.
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
								sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Mobile Member Question - Android");
								startActivity(sendIntent);
							}
							else if (ActivityCompat.shouldShowRequestPermissionRationale(
									this, Manifest.permission.CALL_PHONE)) {
								// This check comes before the grant check because it is only true
								// after an earlier denial, so the user sees why the permission is
								// needed before being asked again.
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setCancelable(true);
								builder.setTitle("Allow Phone Permission");
								builder.setMessage("Phone Permission is required to start a call to the credit union. Please accept and press Contact Us again.");
								builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										requestPhonePermission(); /// user understands permissions so simply request again
									}
								});

								AlertDialog alert = builder.create();
								alert.show();
							}

							else if (ContextCompat.checkSelfPermission(getBaseContext(),
									Manifest.permission.CALL_PHONE)
									!= PackageManager.PERMISSION_GRANTED) {
								// First request, or the user chose not to be asked again; the
								// system decides whether a prompt appears.
								requestPhonePermission();
							} else {
								/// past this point we know they have permissions and a telephone
								new AlertDialog.Builder(this)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle("Calling Credit Union")
										.setMessage("Are you sure you want to call " + Useful.sContactLink + "?")
										.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// A contact link of 5551234567 becomes
												// tel:5551234567; ACTION_CALL dials it directly,
												// which is why CALL_PHONE must be granted first.
												String callLink = "tel:" + Useful.sContactLink;
												Intent callIntent = new Intent(Intent.ACTION_CALL);
												callIntent.setData(Uri.parse(callLink));
												startActivity(callIntent);
											}
										})
										.setNegativeButton("No", null)
										.show();
							}
						}
					} else if (tag.toLowerCase().equals(Useful.MENU_KEY_IN_CODE_LOGOFF)) {
						doLogout ();
					}
				}
				else{
					// For non-native items the tag holds the page URL to open.
					final String url = menuItem.tag;
					// Approved items open at once; the rest need the partner confirmation below.
					if(menuItem.approved) {
						Useful.loadBrowser(fm, url, menuItem.displayText, DisclosureType.DISCLOSURETYPE_None);
					}
					else{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Partner Content");
						builder.setMessage("You are about to leave our site and visit one of our partners.\n\nWould you like to continue?");
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Useful.loadBrowser(fm, url, menuItem.displayText, DisclosureType.DISCLOSURETYPE_None);
								// Marking the shared menu item approved means later selections of
								// it skip this dialog for as long as DPXmlHandler keeps the item.
								menuItem.approved = true;
								return;
							}});
						builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}});
						builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								return;
							}
						});
						builder.show();
					}
				}
			}
			else{
				if (tag.toLowerCase().equals(Useful.MENU_KEY_IN_CODE_ENROLL)){
					// Reached only when no menu item has this key.
					String refUrl = "{uri}/EnrollOnlineBanking.aspx";
					Useful.loadBrowser(fm,  refUrl, "Register Account", DisclosureType.DISCLOSURETYPE_TOS);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


	// *************************************************************************
	public void loadRdc(){

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// The deposit screen opens only after the disclosure has been accepted; otherwise the
		// disclosure page is shown first.
		if(Useful.bAcceptedRdcDisclosure){

			/// new deposit so we need to clear our static cache values
			Useful.imgBackHolder=null;
			// Clearing the captured images, error text and retry counters keeps a new deposit from
			// reusing the last deposit's values.
			Useful.imgFrontHolder=null;
			Useful.sDepositErrorMessage = null;
			Useful.iAutoTryBack = 0;
			Useful.iAutoTryFront = 0;

			Fragment currentfrag = new DepositFragment();
			ft.replace(R.id.content_frame, currentfrag);
			ft.commit();
		}
		else{			
			NeedsPopped = true;
			Useful.loadBrowser(fm, new DPXmlHandler().getDisclosureUrl(DisclosureType.DISCLOSURETYPE_RDC), getString(R.string.rdc_disclosure_title), DisclosureType.DISCLOSURETYPE_RDC);
		}
	}


	// *************************************************************************
	@Override
	public void onBackPressed(){

		// A fragment tagged fragBack is removed and the back stack popped, so back closes that
		// view instead of counting toward exit.
		Fragment depositView = getSupportFragmentManager().findFragmentByTag("fragBack");/// if r there, kill it

		if(depositView!= null){
			_iBackPress=0;
			getSupportFragmentManager().beginTransaction().remove(depositView).commit();
			getSupportFragmentManager().popBackStack();
		}
		else if(_iBackPress == 1){
			// Second press in a row, since the toast branch raised the count to 1.
			finish();
		}
		else {
			Toast.makeText(getApplicationContext(), "Press back again to exit.", Toast.LENGTH_SHORT).show();
			_iBackPress++;
		}
		// Runs on every path, so the original deposit images are dropped whichever way back was
		// handled.
		DepositFragment.imgFrontOriginal =null;
		DepositFragment.imgBackOriginal  = null;
	}

	// *************************************************************************
	@Override
	public void onPause() {
		// Stores when the app was hidden so checkForTimeout in onResume can measure the time away.
		Useful.setAppLastHiddenTime(this);
		super.onPause();
	}

	// *************************************************************************
	@Override
	public void onResume() {
		super.onResume();

		// Returning to the activity restarts the two-press exit sequence.
		_iBackPress= 0;

		if(Useful.checkForTimeout(this)){
			doLogout ();
		}
	}

	// *************************************************************************
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		_iBackPress=0;
		// Also checks the timeout when focus comes back, for example after a dialog or another
		// window.
		if(hasFocus && Useful.checkForTimeout(this)){
			doLogout ();
		}
	}

	// *************************************************************************
	@Override
	public void XMLReturning(int iDocType, boolean bResult, String sResult, Object KeepObj, Object Caller) {
	
		if(KeepObj!=null){
			// KeepObj must implement XMLReturnInterface or the cast throws; it is passed on
			// unchanged as its own KeepObj argument.
			XMLReturnInterface myDoc = (XMLReturnInterface)KeepObj;
			myDoc.XMLReturning(iDocType, bResult, sResult, KeepObj, Caller);
		}
	}

	// *************************************************************************
	public void promptForSavingBiometrics(){
		try {
			SharedPreferences pref = getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			String sToken = pref.getString(getString(R.string.pref_instant_bal_token), "");

			Boolean bApproved = pref.getBoolean("ApprovedBiometricBool", false);

			if (bApproved == false) {
				// Only offered to users who already have a stored token from
				// R.string.pref_instant_bal_token; an empty token skips the prompt.
				if (sToken.length() > 0) {
					//// this prompts them to allow the biometrics, at most once every 7 days after a decline.
					Date dDeclineDate = new Date(pref.getLong("lastAskedDate", 0));
					Calendar cal = Calendar.getInstance();
					cal.setTime(dDeclineDate);
					cal.add(Calendar.DAY_OF_YEAR, 7);
					// After a decline on day D, the prompt shows again only once D plus 7 days is
					// before the current time.
					if (cal.getTime().before(new Date())) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
						builder.setTitle("Save Username/Password?");
						builder.setMessage("Would you like to store your username and password for future use?");
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences pref = getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
								// Once set, the outer check blocks every later prompt.
								pref.edit().putBoolean("ApprovedBiometricBool", true).apply();
							}
						});

						builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Date dDeclineDate = new Date();

								SharedPreferences pref = getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
								pref.edit().putBoolean("ApprovedBiometricBool", false).apply();
								// Records the decline time that the 7-day check reads; cancelling
								// the dialog without a choice stores nothing, so the prompt can
								// return on the next onCreate.
								pref.edit().putLong("lastAskedDate", dDeclineDate.getTime()).apply();

							}
						});
						builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								return;
							}
						});
						builder.show();
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


	// *************************************************************************
	private void doLogout () {
		// The session is cleared before the login screen starts, and this activity closes, so back
		// on the login screen cannot return to it.
		Useful.appContext = null;
		// Cleared before LoginActivity starts, so no stored token is left behind.
		Useful.loginToken = "";
		try {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			Toast.makeText(this, "You have been securely logged out", Toast.LENGTH_LONG).show();
			this.finish ();
		}
		catch (Exception e)
		{
			// The activity still closes even if starting the login screen or showing the toast
			// fails.
			this.finish ();
		}
	}
}
