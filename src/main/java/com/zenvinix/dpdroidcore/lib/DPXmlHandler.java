/*
 * Sends HTTPS requests to a remote service and parses each XML reply with this same SAX handler,
 * storing the results in static fields here and on Useful. Each request method builds a URL from
 * uri and calls getXml (GET) or postXml (POST), and both hand the response to startElement.
 * startElement records the status code and message, creates a new list when a container element
 * opens, and appends an item for each child element. Callers read the results afterwards from
 * status, msg and the static lists. doLogin must set Useful.loginToken before any method that
 * depends on checkLogin will send a request, and getSettings can replace uri for all later calls.
 */
package com.zenvinix.dpdroidcore.lib;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.StrictMode;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("ALL")
public class DPXmlHandler extends DefaultHandler {

	/**
	 * Base address for every endpoint; getSettings overwrites it when the service returns
	 * OLA_SERVICE_URI.
	 */
	public static String uri;
	/**
	 * Holds the code attribute of the last parsed status element. Callers treat "0" as success,
	 * and checkLogin treats "-99" as maintenance. It is not reset between requests, so it keeps
	 * its old value when a reply has no status element.
	 */
	static String status = "-1";
	/**
	 * Shown to the user. It is set from the status element, by the exception handlers in getXml
	 * and postXml, and by doLogin and checkLogin.
	 */
	static String msg = "Login Failed";
	/**
	 * These lists are only created when their container element (for example Settings) starts. A
	 * child element that arrives before any container has been seen causes a null add, which
	 * startElement catches, so that item is dropped.
	 */
	static ArrayList<Setting> settings;
	static ArrayList<MenuGroup> menuGroups;
	static ArrayList<CUIMenuItem> menuItems;
	static ArrayList<Account> accounts;
	static ArrayList<Transaction> trans;
	private static ArrayList<CULocation> locs;
	/**
	 * getRdcLimits resets these limits to their defaults, and an RdcLimit element in the reply
	 * overwrites them.
	 */
	public static BigDecimal rdcDailyRemaining;
	public static BigDecimal rdcDailyLimit;
	public static BigDecimal rdcDailyUsed;
	public static BigDecimal rdcMonthlyLimit;
	public static BigDecimal rdcMonthlyRemaining;
	public static String rdcLimitMessage;

	/**
	 * Each setting is applied inside its own try block, so one bad value only skips that setting.
	 * For example, a colour string that Color.parseColor rejects leaves that colour on Useful
	 * unchanged. The method returns true once the request succeeded with status "0", even if some
	 * settings failed.
	 */
	boolean getSettings() {
		String sLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
		String sUrlEndPoint = String.format("%s/DPMobile.svc/GetSettings?&sLanguage=%s&o=android&v=%s",
				DPXmlHandler.uri, sLanguage, Useful.getPackageInfo().versionName);
		if (getXml(sUrlEndPoint) && status.equals("0")) {
			for (int l = 0; l < settings.size(); l++) {
				try {
					Setting s = settings.get(l);
					switch (s.settingName) {
						case "OLA_SERVICE_URI":
							DPXmlHandler.uri = s.settingValue;
							// falls through
						case "OLA_DefaultMapCoord":
							// The index must be above 0, so a leading comma is ignored.
							// "42.1,-71.2" becomes LatLng(42.1, -71.2), and a non-numeric part
							// throws inside the per-setting try block.
							if (s.settingValue.indexOf(",") > 0) {
								String[] parts = s.settingValue.split(",");
								Useful.mapDefaultCoord = new LatLng(Double.parseDouble(parts[0]),
										Double.parseDouble(parts[1]));
							}
							break;
						case "OLA_UrlFindAtm":
							Useful.sUrlFindAtm = s.settingValue;
							break;
						case "OLA_UrlFindSharedBranch":
							Useful.sUrlFindSharedBranch = s.settingValue;
							break;
						case "OLA_EnableSharedBranch":
							Useful.bHasSharedBranching = s.settingValue.equals("1");
							break;
						case "OLA_UrlContactUs":
							// For this setting and the similar ones below, an empty value keeps
							// whatever Useful already holds.
							if (!s.settingValue.equals("")) Useful.sContactLink = s.settingValue;
							break;
						case "OLA_RdcMessage":
							if (!s.settingValue.equals("")) Useful.sRDCMessage = s.settingValue;
							break;
						case "OLA_UrlIvrPhone":
							if (!s.settingValue.equals("")) Useful.sIVRLink = s.settingValue;
							break;
						case "OLA_SunsetBelow":
							Useful.versionIsSunset = versionIsSunset(s.settingValue);
							break;
						case "OLA_SunsetMessage":
							if (!s.settingValue.equals("")) Useful.sunsetMessage = s.settingValue;
							break;
						case "OLA_ANIMATION_STYLE":
							Useful.animationStyle = s.settingValue;
							break;
						case "OLA_FONT_NAME":
							Useful.fontName = s.settingValue;
							break;
						case "OLA_COLOR_ACCENT_TEXT":
							Useful.colorAccentText = Color.parseColor(s.settingValue);
							break;
						case "OLA_COLOR_ALERT_TEXT":
							Useful.colorAlertText = Color.parseColor(s.settingValue);
							break;
						case "OLA_BG_IMAGE":
							Useful.bgImage = s.settingValue;
							break;
						case "OLA_BG_IMAGE_INSIDE_APP":
							Useful.bgImageInsideApp = s.settingValue.equals("1");
							break;
						case "OLA_BG_IMAGE_TILE":
							Useful.bgImageTile = s.settingValue.equals("1");
							break;
						case "OLA_BUTTON_STYLE":
							Useful.buttonStyle = s.settingValue.equals("1");
							break;
						case "OLA_COLOR_BG_LIGHT":
							Useful.colorBgLight = Color.parseColor(s.settingValue);
							break;
						case "OLA_COLOR_DEFAULT_TEXT":
							Useful.colorDefaultText = Color.parseColor(s.settingValue);
							break;
						case "OLA_COLOR_LINK_TEXT":
							Useful.colorLinkText = Color.parseColor(s.settingValue);
							break;
						case "OLA_COLOR_MENU_HEADER":
							Useful.colorMenuHeader = Color.parseColor(s.settingValue);
							break;
						case "OLA_COLOR_MENU_HEADER_TEXT":
							Useful.colorMenuHeaderText = Color.parseColor(s.settingValue);
							break;
						case "OLA_COLOR_PRIMARY":
							Useful.colorPrimary = Color.parseColor(s.settingValue);
							break;
						case "OLA_COLOR_SECONDARY":
							Useful.colorSecondary = Color.parseColor(s.settingValue);
							break;
						case "OLA_COLOR_TERTIARY":
							Useful.colorTertiary = Color.parseColor(s.settingValue);
							break;
						case "OLA_COLOR_QUATERNARY":
							Useful.colorQuaternary = Color.parseColor(s.settingValue);
							break;
						case "OLA_PROMPT_THIRD_PARTY":
							Useful.promptForThirdPartySite = s.settingValue.equals("1");
							break;
					}
				} catch (Exception e) {
				}
			}
			return true;
		}
		return false;
	}

	boolean getMenu() {
		String sLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
		String sVersion = Useful.getPackageInfo().versionName;
		String sUrlEndPoint = String.format("%s/DPMobile.svc/GetMenu?sLanguage=%s&v=%s", uri, sLanguage, sVersion);
		return getXml(sUrlEndPoint) && status.equals("0");
	}

	/**
	 * Credentials travel as the UserName and Password request headers. The token is cleared first,
	 * so getXml sends no old token and checkLogin passes only if the reply's output element
	 * supplies a new one. The result of getXml is ignored here.
	 */
	boolean doLogin(String user, String pass, boolean bio) {
		Useful.loginToken = "";
		Map<String, String> m = new HashMap<>();
		m.put("UserName", user);
		m.put("Password", pass);
		String sVersion = URLEncoder.encode(Useful.versionName);
		String sUrlEndPoint = String.format("%s/DPMobile.svc/GetToken?d=android&v=%s", uri, sVersion);
		getXml(sUrlEndPoint + (bio ? "&bBio=true" : ""), m);
		// Captured before the call because checkLogin overwrites msg in every branch. After a
		// network failure this gives, for example, "Login Failed: Please check internet
		// connection".
		String serverMsg = msg;
		if (checkLogin()) {
			msg = "Request Succeeded";
			return true;
		} else if (serverMsg.equals("")) {
			msg = "Login Failed";
			return false;
		} else {
			msg = "Login Failed: " + serverMsg;
			return false;
		}
	}

	/**
	 * isFrom is formatted as the text "true" or "false". The accounts list is filled only when the
	 * reply has an Accounts element.
	 */
	boolean getAccounts(boolean isFrom) {
		if (checkLogin()) {
			if (getXml(String.format("%s/DPMobile.svc/GetAccounts_V2?isFrom=%s", uri, isFrom)) && status.equals("0")) {
				return true;
			}
		}

		return false;
	}

	boolean setInstantBalanceOptStatus(boolean isOptedIn) {
		try {
			return getXml(String.format("%s/DPMobile.svc/SetInstantBalance?sValue=%s", uri, isOptedIn ? "1" : "0"))
					&& status.equals("0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Turns each dotted version into a number and returns true when the app version is strictly
	 * lower. The first part counts as whole units, and part i is divided by 10^i; a part at least
	 * that large is clamped to 9/10^i. Missing parts count as 0. For example, "4.12.3" gives 4 +
	 * 0.9 + 0.03 = 4.93, which is below 5.0 for "5.0.0", so the result is true.
	 */
	boolean versionIsSunset(String sunsetBelow) {
		try {
			if (sunsetBelow.equals(""))
				sunsetBelow = "5.0.0"; // an empty setting falls back to 5.0.0

			String[] appParts = Useful.versionName.split("\\.");
			String[] compareParts = sunsetBelow.split("\\.");

			double appValue = 0.0;
			double compareValue = 0.0;
			double divisor = 1.0;
			for (int l = 0, n = Math.max(appParts.length, compareParts.length); l < n; l++) {
				// If either part at a position is not numeric, parseInt throws and both parts at
				// that position are skipped together, which keeps the comparison even.
				try {
					double appPart = (l < appParts.length) ? Integer.parseInt(appParts[l]) : 0.0;
					double compPart = (l < compareParts.length) ? Integer.parseInt(compareParts[l]) : 0.0;

					if (l == 0) {
						appValue += appPart;
						compareValue += compPart;
					} else {
						appValue += ((appPart < divisor) ? appPart / divisor : 9.0 / divisor);
						compareValue += ((compPart < divisor) ? compPart / divisor : 9.0 / divisor);
					}
				} catch (Exception e) {
				}

				// Multiplied after every position, including skipped ones, so later parts keep
				// their place value.
				divisor *= 10.0;
			}

			return compareValue > appValue;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns only whether the request and parse worked; the status code is not checked. The
	 * one-argument URLEncoder.encode uses the platform default charset.
	 */
	boolean getInstantBalance(String un) {
		boolean success = false;
		try {
			success = getXml(String.format("%s/DPMobile.svc/GetInstantBalance?username=%s", uri, URLEncoder.encode(un)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * The defaults are set before the login check, so a failed or logged-out call still leaves
	 * usable limits. The return value reflects getXml only, not the status code.
	 */
	boolean getRdcLimits() {
		rdcDailyRemaining = new BigDecimal("99999.99");
		rdcDailyLimit = new BigDecimal("99999.99");
		rdcDailyUsed = new BigDecimal("0.00");
		rdcMonthlyLimit = new BigDecimal("99999.99");
		rdcMonthlyRemaining = new BigDecimal("99999.99");
		rdcLimitMessage = "";
		if (checkLogin()) {
			return getXml(String.format("%s/DPMobile.svc/GetRdcLimits", uri));
		}
		return false;
	}


	boolean getTransByDate(int acctToken, Date from) {
		boolean success = false;
		if (checkLogin()) {
			// Both dates use MM/dd/yyyy, and the end date is always today.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
			String to = dateFormatter.format(Calendar.getInstance().getTime());
			String sFrom = dateFormatter.format(from);
			success = getXml(String.format("%s/DPMobile.svc/GetTransByDate?AccountId=%d&From=%s&To=%s",
					uri, acctToken, sFrom, to));
		}
		return success;
	}

	boolean forgotPassword(String un) {
		boolean success = false;
		try {
			success = getXml(String.format("%s/DPMobile.svc/ForgotPassword?u=%s", uri, URLEncoder.encode(un)));
		} catch (Exception e) {
			e.printStackTrace();
			msg = e.getMessage();
		}
		return success;
	}

	/**
	 * Expects accounts to have been loaded by getAccounts first; if it is still null, the loop
	 * throws.
	 */
	@SuppressWarnings({"ForLoopReplaceableByForEach", "BooleanMethodIsAlwaysInverted"})
	boolean hasLoans() {
		for (int n = 0; n < accounts.size(); n++) {
			Account account = accounts.get(n);

			// any account that is not a share counts as a loan
			if (!account.isShare()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Amounts are formatted with US symbols and at most two decimals, with trailing zeros dropped.
	 * With the default HALF_EVEN rounding, 12.50 becomes "12.5", 100.00 becomes "100" and 12.345
	 * becomes "12.34". Success requires status "0" from postXml.
	 */
	boolean depositCheck(BigDecimal amount, BigDecimal amountRead, int accountId, String account,
						 String number, String aba, String fronturl, String backurl, String micr) {
		boolean success = false;
		if (checkLogin()) {
			DecimalFormat df = new DecimalFormat("######.##", DecimalFormatSymbols.getInstance(Locale.US));
			success = postXml(String.format("%s/DPMobile.svc/Deposit_v2", uri),
					String.format("<Deposit Token='%s' AccountId='%d' Amount='%s' AmountRead='%s' Account='%s' " +
									"CheckNum='%s' ABA='%s' ImageFront='%s' ImageBack='%s' MICR='%s' />",
							xmlAttr(Useful.loginToken), accountId, df.format(amount), df.format(amountRead),
							xmlAttr(account), xmlAttr(number), xmlAttr(aba), xmlAttr(fronturl),
							xmlAttr(backurl), xmlAttr(micr)));
		}
		return success;
	}

	/**
	 * The ampersand must be replaced first; otherwise the entities added by the later replacements
	 * would be escaped again, turning "&lt;" into "&amp;lt;".
	 */
	private static String xmlAttr(String value) {
		if (value == null) return null;
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Locale.US keeps a decimal point in the coordinates, and %f prints six places, so 42.1 is
	 * sent as "42.100000". This method and the two below return locs whatever the outcome, so a
	 * reply with no Locations element returns the previous list, or null.
	 */
	ArrayList<CULocation> findAtm(double lat, double lng, int radiusInMiles) {
		try {
			getXml(String.format(Locale.US, "%s/DPMobile.svc/Atm?lat=%f&lng=%f&r=%d", uri, lat, lng, radiusInMiles));
		} catch (Exception e) {
			e.printStackTrace();
			msg = e.getMessage();
		}
		return locs;
	}

	ArrayList<CULocation> findBranch(double lat, double lng, int radiusInMiles) {
		try {
			getXml(String.format(Locale.US, "%s/DPMobile.svc/Branch?lat=%f&lng=%f&r=%d", uri, lat, lng, radiusInMiles));
		} catch (Exception e) {
			e.printStackTrace();
			msg = e.getMessage();
		}
		return locs;
	}

	ArrayList<CULocation> findSharedBranch(double lat, double lng, int radiusInMiles) {
		try {
			getXml(String.format(Locale.US, "%s/DPMobile.svc/SharedBranch?lat=%f&lng=%f&r=%d", uri, lat, lng, radiusInMiles));
		} catch (Exception e) {
			e.printStackTrace();
			msg = e.getMessage();
		}
		return locs;
	}

	/**
	 * Passes a new empty map because the two-argument overload may add a token header to the map
	 * it receives.
	 */
	private Boolean getXml(String sURL) {
		return getXml(sURL, new HashMap<>());
	}

	/**
	 * Success here means only that the connection and parse did not throw. Callers check status
	 * themselves. The permit-all StrictMode policy lets the network call run on the calling
	 * thread. External entities are disabled before parsing. Runtime exceptions, such as a
	 * ClassCastException for a non-HTTPS URL, are not caught here.
	 */
	private Boolean getXml(String sURL, Map headers) {
		boolean success = true;
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			URL url = new URL(sURL);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/xml");

			// The token is added to the caller's map, so it goes out with every request after
			// login.
			if (!Useful.loginToken.equals("")) headers.put("token", Useful.loginToken);

			headers.forEach(new BiConsumer<Object, Object>() {
				@Override
				public void accept(Object name, Object value) {
					conn.setRequestProperty(name.toString(), value.toString());
				}
			});

			// Headers must be set before this point, because getInputStream opens the connection.
			// Closing the stream ends the parse, which calls startElement for each element.
			try (InputStream is = conn.getInputStream()) {
				xr.setContentHandler(this);
				xr.parse(new InputSource(is));
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			msg = "Unable to reach server, malformed URL";
			success = false;
		} catch (SSLException ex) {
			ex.printStackTrace();
			msg = "Unable to establish SSL trust";
			success = false;
		} catch (SAXException ex) {
			ex.printStackTrace();
			msg = "Unable to reach server, SAX error";
			success = false;
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			msg = "Unable to reach server, ParserConfigurationError";
			success = false;
		} catch (IOException ex) {
			ex.printStackTrace();
			msg = "Please check internet connection";
			success = false;
		}
		return success;
	}

	/**
	 * Returns true only when the reply body is not empty and its status code is "0". The body is
	 * sent as UTF-8 bytes.
	 */
	private Boolean postXml(String sURL, String postData) {
		boolean success = false;
		try {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

			StrictMode.setThreadPolicy(policy);
			StringBuilder response = new StringBuilder();

			URL url = new URL(sURL);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Accept", "application/xml");
			conn.setRequestMethod("POST");

			conn.setDoOutput(true);
			conn.setDoInput(true);

			OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			os.write(postData.getBytes("UTF-8"));
			os.flush();
			os.close();

			// Forces the request to complete, so that getErrorStream can report an error body; it
			// returns null for a successful reply.
			conn.getResponseCode();

			InputStream in = conn.getErrorStream();
			if (in != null) {
				// Prints only as many error-body bytes as available() reports at each step, one
				// integer per line.
				for (int l = 0; l < in.available(); l++) {
					System.out.println(in.read() + "");
				}
			}

			// For an HTTP error code, getInputStream throws an IOException, which is reported as
			// "Please check internet connection".
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
			rd.close();

			conn.disconnect();

			// An empty reply leaves success false and msg unchanged.
			if (response.length() > 0) {
				SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xr.setContentHandler(this);
				xr.parse(new InputSource(new StringReader(response.toString())));
				if (status.equals("0")) success = true;
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			msg = "Unable to reach server";
			success = false;
		} catch (SSLException ex) {
			ex.printStackTrace();
			msg = "Unable to establish SSL trust";
			success = false;
		} catch (SAXException ex) {
			ex.printStackTrace();
			msg = "Unable to reach server, SAX Exception";
			success = false;
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			msg = "Unable to reach server, ParserConfiguration";
			success = false;
		} catch (IOException ex) {
			ex.printStackTrace();
			msg = "Please check internet connection";
			success = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			msg = ex.getMessage();
			success = false;
		}
		return success;
	}

	/**
	 * Every value is taken from element attributes, so text content is ignored.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {

	}

	/**
	 * The whole body is wrapped in a try block so that one bad element cannot stop the rest of the
	 * document from being parsed.
	 */
	public void startElement(String uri, String localName,
							 String qName, Attributes attributes) throws SAXException {
		try {
			// Without namespace awareness a parser may give the name only in qName.
			switch (localName.isEmpty() ? qName : localName) {
				case "Setting":
					settings.add(new Setting(attributes));
					break;
				case "Settings":
					settings = new ArrayList<>();
					break;
				case "MenuGroup":
					menuGroups.add(new MenuGroup(attributes));
					break;
				case "MenuGroups":
					menuGroups = new ArrayList<>();
					break;
				case "MenuItem":
					menuItems.add(new CUIMenuItem(attributes));
					break;
				case "MenuItems":
					menuItems = new ArrayList<>();
					break;
				case "Account":
					accounts.add(new Account(attributes));
					break;
				case "Accounts":
					accounts = new ArrayList<>();
					break;
				case "Location":
					locs.add(new CULocation(attributes));
					break;
				case "Locations":
					locs = new ArrayList<>();
					break;
				case "Transaction":
					trans.add(new Transaction(attributes));
					break;
				case "Transactions":
					trans = new ArrayList<>();
					break;
				// A missing attribute makes new BigDecimal(null) throw. The fields assigned before
				// it keep their new values and the later fields keep their old values, and msg
				// receives the exception message.
				case "RdcLimit": {
					try {
						rdcDailyLimit = new BigDecimal(attributes.getValue("UserDailyMax"));
						rdcDailyUsed = new BigDecimal(attributes.getValue("DailyUsed"));
						rdcDailyRemaining = new BigDecimal(attributes.getValue("DailyRemaining"));

						rdcMonthlyLimit = new BigDecimal(attributes.getValue("UserMonthlyMax"));
						rdcMonthlyRemaining = new BigDecimal(attributes.getValue("MonthlyRemaining"));

						rdcLimitMessage = attributes.getValue("OutputMsg");
					} catch (Exception e) {
						msg = e.getMessage();
					}
					break;
				}
				// getValue returns null for an absent attribute, so message can leave msg null.
				case "status":
					try {
						status = attributes.getValue("code");
						msg = attributes.getValue("message");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case "output":
					try {
						// Only a non-empty token updates the login fields. has_rdc_dis must be
						// exactly "1" to count as accepted, and an empty session_guid keeps the
						// previous one.
						if (attributes.getValue("token") != null && !attributes.getValue("token").equals("")) {
							Useful.loginToken = attributes.getValue("token");
							Useful.fullname = attributes.getValue("fullname");
							Useful.bAcceptedRdcDisclosure = attributes.getValue("has_rdc_dis") != null &&
									attributes.getValue("has_rdc_dis").equals("1");
							if (attributes.getValue("session_guid") != null && !attributes.getValue("session_guid").equals("")) {
								Useful.sessionGuid = attributes.getValue("session_guid");
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {

	}

	/**
	 * Maintenance is checked first and depends on the last parsed status. After any reply with
	 * code -99, every call that checks login fails until a later reply changes the status.
	 */
	private Boolean checkLogin() {
		Boolean b;
		if (status.equals("-99")) {
			msg = "Site Temporarily unavailable for maintenance.";
			b = false;
		} else if (Useful.loginToken == null) {
			msg = "You are not logged in";
			b = false;
		} else if (Useful.loginToken.length() == 0) {
			msg = "You are not logged in";
			b = false;
		} else {
			b = true;
			msg = "Logged In";
		}
		return b;
	}

	String getDisclosureUrl(DisclosureType type) {
		switch (type) {
			case DISCLOSURETYPE_TOS:
				// The terms-of-service link leaves out the type, and String.format ignores the
				// extra argument. The default branch needs getValue to return an integral value
				// because of %d.
				return String.format("%s/Disclosure.aspx?IsMobileApp=1&AppEnrolling=1", uri, type.getValue());
			default:
				return String.format("%s/Disclosure.aspx?type=%d&IsMobileApp=1", uri, type.getValue());
		}
	}
}
