/*
 * Hosts a WebView that loads a server page, follows its loads, and turns success, failure or
 * timeout pages into app actions. onCreateView sets up the action bar, then prepBrowser wires the
 * page client and download listener. prepFields then stores the URL, messages and disclosure type
 * from the arguments, and navigate loads the page. When a page finishes, HandleFinishLoad either
 * shows an alert or calls HandleDisclosureAction directly. The alert's callbacks (onClick,
 * DialogDismissed) later call HandleDisclosureAction with the stored _bAccepted. _pageCnt counts
 * finished loads since the last navigate and decides whether Back stays in the WebView or pops the
 * fragment.
 */
package com.zenvinix.dpdroidcore.lib;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvinix.dpdroidcore.R;

import java.util.HashMap;
import java.util.Map;

public class BrowserFragment extends Fragment implements AlertInterface{
	private View _viewBrowser;
	private String _url = "";
	private String _sSuccessMessage = "", _sFailedMessage = "";
	private WebView _web;
	private DisclosureType _dType = DisclosureType.DISCLOSURETYPE_None;
	private Boolean _bAccepted = false;
	private ProgressBar _pBar = null;
	private MenuItem btnBack;
	/**
	 * Set to -1 by navigate, so the first finished load brings it to 0 and only later pages enable
	 * in-WebView Back.
	 */
	private int _pageCnt = -1;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			ActionBar ab = ((AppCompatActivity)(getActivity())).getSupportActionBar();
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(true);
			ab.setLogo(R.drawable.ic_launcher);
			ab.setDisplayShowTitleEnabled(true);
			ab.setBackgroundDrawable(new ColorDrawable(Useful.colorPrimary));
			setHasOptionsMenu(true);

		}catch (Exception e) {
			e.printStackTrace();
		}
		try{
			_viewBrowser = inflater.inflate(R.layout.browser, null);
			prepBrowser();
			// Arguments must carry a valid DisclosureType ordinal, because the int is used
			// directly as an index into values().
			prepFields(getArguments().getString("Url"), getArguments().getString("Title"), getArguments().getString("SuccessMessage"), getArguments().getString("FailedMessage"), DisclosureType.values()[getArguments().getInt("DisclosureType", -1)]);
			navigate();
		}catch (Exception e) {
			e.getMessage();
		}
		return _viewBrowser;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_bar_browser, menu);
		super.onCreateOptionsMenu(menu, inflater);

		btnBack  = menu.findItem(R.id.back_button);
		btnBack.setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.back_button:
				// Back goes through WebView history only when history exists and a page followed
				// the first load; otherwise the fragment is popped.
				if(_web.canGoBack() && _pageCnt>0){
					if(_web.getUrl().toLowerCase().contains("viewcheck.aspx")){
						// A check image is not stepped back from; the cleared-checks list is
						// reloaded instead, which also resets history and the counter in navigate.
						prepFields("{uri}/ClearedChecks.aspx?IsMobileApp=1");
						navigate();
					}else{
						_web.goBack();
						//removes the url from the top banner for check images
						getActivity().setTitle("");
						_pageCnt--;
					}
				}else{
					getFragmentManager().popBackStack();
				}
				// Hides Back once the counter is back at 0 or below.
				btnBack.setVisible(_pageCnt>0);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void prepBrowser(){
		_pBar = _viewBrowser.findViewById(R.id.pBar);

		// The client intercepts the deposit page and hands control to MainMenu.loadRdc, returning
		// true so the WebView never loads it. The PDF transaction download URL returns false so
		// the WebView handles it, which reaches the download listener below. Any other link shows
		// Back before deferring to the superclass.
		final ExtendedWebView _genWebListener = new ExtendedWebView(_pBar){
			public void onPageFinished(WebView view, String url) {
				HandleFinishLoad(url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("itmNativeDeposit.aspx")){
					((MainMenu)Useful.appContext).loadRdc();
					return true;
				}else if (url.toLowerCase().contains("mycardinfo.com/downloadtransactions.ashx?m=pdf")){
					return false;
				}else{
					if(btnBack!=null){btnBack.setVisible(true);}
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		};

		_web = _viewBrowser.findViewById(R.id.web);
		_web.setWebChromeClient(new WebChromeClient());
		_web.setWebViewClient(_genWebListener);
		// Initial scale 1, together with overview mode and the wide viewport, starts pages zoomed
		// out to fit the screen width.
		_web.setInitialScale(1);

		WebSettings _webSettings = _web.getSettings();	
		_webSettings.setJavaScriptEnabled(true);
		_webSettings.setDomStorageEnabled(true);
		_webSettings.setLoadWithOverviewMode(true);
		_webSettings.setUseWideViewPort(true);
		_webSettings.setBuiltInZoomControls(false);
		_webSettings.setDisplayZoomControls(false);
		_webSettings.setSupportZoom(true);
		_webSettings.setDefaultTextEncodingName("utf-8");
		Useful.setBackground(_web, Useful.bgImageInsideApp);

		_web.setDownloadListener(new DownloadListener() {
    		@Override
    		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Only URLs ending in "pdf" or containing downloadstatement.aspx are enqueued;
				// every other download is ignored.
				if(url!=null && (url.endsWith("pdf") || url.toLowerCase().contains("downloadstatement.aspx"))){
					Toast.makeText(getContext(), "Downloading File in the background.\n" +
							"Please check your Files app when completed", Toast.LENGTH_LONG).show();
					String fileName = "Statement.pdf";

					// With "attachment; filename=\"a/b.pdf\"" the name becomes "a-b.pdf": quotes and
					// surrounding spaces are dropped and '/' turns into '-'. Without a filename part
					// it stays "Statement.pdf".
					String[] sq = contentDisposition != null ? contentDisposition.split(";") : new String[0];
					if(sq.length>0){
						for(int cnt=0;cnt<=sq.length-1;cnt++){
							if(sq[cnt].contains("filename=")){
								fileName = sq[cnt].replace("filename=","").replace("\"","").trim().replace("/","-");
								break;
							}
						}
					}
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.setDescription("requested " + url + " downloading");
					request.setTitle(fileName);
					// Passes the WebView's cookies for this URL so the DownloadManager request
					// carries the same session.
					request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
					request.addRequestHeader("User-Agent", userAgent);
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					// Saves to the public Downloads folder under the name derived above, and the
					// notification stays after completion.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
					request.setVisibleInDownloadsUi(true);
					request.setMimeType(mimetype);
					DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
					dm.enqueue(request);
				}
    		}
		});
	}

    @Override
    public void onResume() {  // After a pause OR at startup
        super.onResume();
    }

	/**
	 * Handles which message to display
	 * @param url
	 */
	private void HandleFinishLoad(String url){
		if (url.contains("MobileSuccess.aspx")){
			// Stored before the alert so the dialog callbacks report the same outcome once it is
			// dismissed.
			_bAccepted = true;
			if (_sSuccessMessage != null && _sSuccessMessage.length() > 0)
				Useful.OkayAlert(getActivity(), _sSuccessMessage, getString(R.string.success), this);
			else
				this.HandleDisclosureAction(true);
		}else if (url.contains("MobileFailed.aspx")){
			_bAccepted = false;
			if (_sFailedMessage != null && _sFailedMessage.length() > 0)
				Useful.OkayAlert(getActivity(), _sFailedMessage, getString(R.string.failed), this);
			else
				this.HandleDisclosureAction(false);
		} else if (url.contains("Timeout.aspx") || url.contains("Login.aspx")){
			// Sets the last hidden time to -20, opens the login screen and finishes this activity.
			Useful.setAppLastHiddenTime(getContext(), -20);
			startActivity(new Intent(getContext(), LoginActivity.class));
			getActivity().finish();
		}
		// Pages on the app's own host get no zoom controls and a transparent background so the app
		// background shows; other hosts get white.
		_web.getSettings().setBuiltInZoomControls(!url.contains(DPXmlHandler.uri));
		if (url.contains(DPXmlHandler.uri))
			_web.setBackgroundColor(Color.TRANSPARENT);
		else
			_web.setBackgroundColor(Color.WHITE);
		_pBar.setVisibility(View.GONE);

		getActivity().setTitle(_web.getTitle());
		_pageCnt++;
	}

	/**
	 * Handles any action from a dialog created dialog
	 * @param dialog
	 * @param which
	 */
	public void onClick(DialogInterface dialog, int which) {
		this.HandleDisclosureAction(_bAccepted);
	}

	/**
	 * Switches to the screen desired with the accepted status to continue using the app.
	 * @param bAccepted
	 */
	private void HandleDisclosureAction(boolean bAccepted){
		// Pops this fragment first, so a DepositFragment added for an accepted RDC disclosure
		// replaces what lies beneath it.
		FragmentManager fMgr = getFragmentManager();
		fMgr.popBackStack();

		if (Useful.appContext instanceof MainMenu){
			((MainMenu)Useful.appContext).NeedsPopped = false;
		}

		switch(_dType){
			case DISCLOSURETYPE_RDC:
				// The RDC answer is kept globally; the deposit screen opens only when it was
				// accepted, and TOS finishes the activity either way.
				Useful.bAcceptedRdcDisclosure = bAccepted;
				if (bAccepted){
					FragmentTransaction fTran = fMgr.beginTransaction();
					fTran.replace(R.id.content_frame, new DepositFragment());
					fTran.commit();
				}
				break;
			case DISCLOSURETYPE_TOS:
				getActivity().finish();
				break;
			case DISCLOSURETYPE_None:
				break;
		}
	}

	private void prepFields(String url){
		// Keeps the current messages and disclosure type but clears the title.
		prepFields(url, "", _sSuccessMessage, _sFailedMessage, _dType);
	}

	public void prepFields(String url, String title, String successMsg, String failedMsg, DisclosureType type){
		_url = url;
		_sSuccessMessage = successMsg;
		_sFailedMessage = failedMsg;
		_dType = type;
		getActivity().setTitle(title);
	}

	public void navigate(){
		String sNewUrl = _url;
		// Only templated URLs are rewritten: "{uri}/A.aspx" becomes the host followed by
		// "/A.aspx?&IsMobileApp=1". A URL already containing ismobileapp=1 in any case keeps its
		// query unchanged. URLs without {uri} load exactly as given.
		if (_url.contains("{uri}")){
			sNewUrl = _url.replace("{uri}", DPXmlHandler.uri);
			if (!sNewUrl.toLowerCase().contains("ismobileapp=1")){
				if(!sNewUrl.contains("?")){sNewUrl = sNewUrl.concat("?");}
				sNewUrl = sNewUrl.concat("&IsMobileApp=1");
			}
		}

		Map<String, String> headers = new HashMap<String, String>();
		// The login token goes only to URLs on the app's host, and only when one exists.
		if (Useful.loginToken.length() > 0 && sNewUrl.contains(DPXmlHandler.uri))
			headers.put("token", Useful.loginToken);

		if(btnBack!=null){btnBack.setVisible(false);}
		_pageCnt=-1;
		// Clearing history and resetting the counter makes each navigate a fresh start, so Back
		// cannot return to pages from an earlier URL.
		_web.clearHistory();
		_web.loadUrl(sNewUrl, headers);
	}

	@Override
	public void DialogDismissed(String sMessage) {
		this.HandleDisclosureAction(_bAccepted);
	}

	public void onDestroy() {
		super.onDestroy();
	}

}
