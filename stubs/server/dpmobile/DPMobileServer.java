// Stand-in for the credit union's DPMobile.svc XML service (see README): an HTTPS server on
// localhost that answers every call the app makes from the data in stubs/server/bank.xml.
package dpmobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class DPMobileServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final String SERVICE = "/dp/DPMobile.svc/";

    private final File dataFile;
    private Document data;
    /** Issued tokens and the member each belongs to. */
    private final Map<String, Element> tokens = new HashMap<>();
    /** Accepted deposits: member user name, date, amount. */
    private final List<Object[]> deposits = new ArrayList<>();
    private boolean maintenance;
    private static DPMobileServer running;

    /**
     * The server of this JVM, started on first use at the port of the app's uri setting, with the
     * data file and key store that the build names (stub.data, javax.net.ssl.trustStore).
     */
    public static synchronized DPMobileServer running(String appUri) throws Exception {
        if (running == null) {
            running = new DPMobileServer(new File(System.getProperty("stub.data", "stubs/server/bank.xml")));
            running.start(URI.create(appUri).getPort(), new File(System.getProperty("javax.net.ssl.trustStore")),
                    System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
        return running;
    }

    public DPMobileServer(File dataFile) throws Exception {
        this.dataFile = dataFile;
        reset();
    }

    /** Reloads the data file and forgets tokens, deposits and maintenance. */
    public synchronized void reset() throws Exception {
        try (FileInputStream in = new FileInputStream(dataFile)) {
            data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        tokens.clear();
        deposits.clear();
        maintenance = false;
    }

    /** Sets a value of the settings list that GetSettings returns. */
    public synchronized void setSetting(String name, String value) {
        for (Element s : children("Setting")) {
            if (s.getAttribute("SettingName").equals(name)) { s.setAttribute("SettingValue", value); return; }
        }
        Element s = data.createElement("Setting");
        s.setAttribute("SettingName", name);
        s.setAttribute("SettingValue", value);
        children("Settings").get(0).appendChild(s);
    }

    /** In maintenance every call answers status -99. */
    public synchronized void setMaintenance(boolean on) { maintenance = on; }

    public void start(int port, File keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(SERVICE, this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            body = answer(ex);
        } catch (Exception e) {
            body = status("9", "Server error: " + e.getMessage());
        }
        byte[] bytes = ("<Response>" + body + "</Response>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private synchronized String answer(HttpExchange ex) throws Exception {
        URI uri = ex.getRequestURI();
        String call = uri.getPath().substring(SERVICE.length());
        Map<String, String> q = query(uri.getRawQuery());
        if (maintenance) return status("-99", "The service is down for maintenance.");
        switch (call) {
            case "GetSettings":
                return ok("Settings loaded") + copy("Settings", children("Setting"));
            case "GetMenu":
                return ok("Menu loaded") + copy("MenuGroups", children("MenuGroup")) + copy("MenuItems", children("MenuItem"));
            case "GetToken":
                return getToken(ex.getRequestHeaders().getFirst("UserName"), ex.getRequestHeaders().getFirst("Password"));
            case "ForgotPassword":
                return forgotPassword(q.get("u"));
            case "Atm": return locations(q, "1");
            case "Branch": return locations(q, "2");
            case "SharedBranch": return locations(q, "3");
            case "Deposit_v2":
                return deposit(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        Element member = tokens.get(ex.getRequestHeaders().getFirst("token"));
        if (member == null) return status("2", "Your session has ended. Please log in again.");
        switch (call) {
            case "GetAccounts_V2": {
                String flag = Boolean.parseBoolean(q.get("isFrom")) ? "TransferFrom" : "TransferTo";
                List<Element> accounts = new ArrayList<>();
                for (Element a : children(member, "Account")) if (a.getAttribute(flag).equals("true")) accounts.add(a);
                return ok("Accounts loaded") + copy("Accounts", accounts);
            }
            case "GetInstantBalance":
                if (!member.getAttribute("UserName").equalsIgnoreCase(q.get("username"))
                        || !member.getAttribute("InstantBalance").equals("1"))
                    return status("4", "Instant balance is not turned on for this member.");
                return ok("Balances loaded") + copy("Accounts", children(member, "Account"));
            case "SetInstantBalance":
                if (!member.getAttribute("InstantBalanceAllowed").equals("1"))
                    return status("5", "Instant balance is not available for your membership.");
                member.setAttribute("InstantBalance", q.get("sValue").equals("1") ? "1" : "0");
                return ok(q.get("sValue").equals("1") ? "Instant balance is on." : "Instant balance is off.");
            case "GetRdcLimits":
                return ok("Limits loaded") + rdcLimit(member);
            case "GetTransByDate": {
                LocalDate from = LocalDate.parse(q.get("From"), DATE), to = LocalDate.parse(q.get("To"), DATE);
                List<Element> found = new ArrayList<>();
                for (Element t : children(member, "Transaction")) {
                    LocalDate d = LocalDate.parse(t.getAttribute("DateEffective"), DATE);
                    if (t.getAttribute("AccountId").equals(q.get("AccountId")) && !d.isBefore(from) && !d.isAfter(to)) found.add(t);
                }
                return ok(found.size() + " transactions") + copy("Transactions", found);
            }
        }
        return status("1", "Unknown call " + call);
    }

    private String getToken(String user, String pass) {
        Element member = member(user);
        if (member == null || !member.getAttribute("Password").equals(pass))
            return status("1", "The user name or password is incorrect.");
        String token = UUID.randomUUID().toString();
        tokens.put(token, member);
        return ok("Welcome " + member.getAttribute("FullName")) + "<output token='" + token + "' fullname='"
                + attr(member.getAttribute("FullName")) + "' has_rdc_dis='" + member.getAttribute("HasRdcDisclosure")
                + "' session_guid='" + UUID.randomUUID() + "'/>";
    }

    private String forgotPassword(String user) {
        Element member = member(user);
        if (member == null) return status("1", "No member has the user name " + user + ".");
        String email = member.getAttribute("Email");
        return ok("A link to reset your password was sent to " + email.charAt(0) + "***" + email.substring(email.indexOf('@')) + ".");
    }

    private String locations(Map<String, String> q, String type) {
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng")), r = Double.parseDouble(q.get("r"));
        List<Element> found = new ArrayList<>();
        for (Element l : children("Location")) {
            if (l.getAttribute("typeId").equals(type)
                    && miles(lat, lng, Double.parseDouble(l.getAttribute("Lat")), Double.parseDouble(l.getAttribute("Lng"))) <= r)
                found.add(l);
        }
        return ok(found.size() + " locations") + copy("Locations", found);
    }

    private String deposit(String body) throws Exception {
        Element d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element member = tokens.get(d.getAttribute("Token"));
        if (member == null) return status("2", "Your session has ended. Please log in again.");
        Element account = null;
        for (Element a : children(member, "Account")) if (a.getAttribute("pkAccountId").equals(d.getAttribute("AccountId"))) account = a;
        if (account == null || !account.getAttribute("TransferTo").equals("true"))
            return status("6", "That account does not take deposits.");
        for (String side : new String[]{"ImageFront", "ImageBack"}) {
            if (d.getAttribute(side).isEmpty() || Base64.getDecoder().decode(d.getAttribute(side)).length == 0)
                return status("7", "Both sides of the check are needed.");
        }
        BigDecimal amount = new BigDecimal(d.getAttribute("Amount"));
        BigDecimal[] used = used(member);
        BigDecimal daily = new BigDecimal(member.getAttribute("DailyMax")).subtract(used[0]);
        BigDecimal monthly = new BigDecimal(member.getAttribute("MonthlyMax")).subtract(used[1]);
        if (amount.signum() <= 0) return status("8", "The amount must be more than zero.");
        if (amount.compareTo(daily.min(monthly)) > 0)
            return status("3", "The amount exceeds your remaining deposit limit of " + money(daily.min(monthly)) + ".");
        deposits.add(new Object[]{member.getAttribute("UserName"), LocalDate.now(), amount});
        return ok("Your deposit of " + money(amount) + " to " + account.getAttribute("FriendlyName") + " was received.");
    }

    /** What the member deposited today and this month. */
    private BigDecimal[] used(Element member) {
        BigDecimal today = BigDecimal.ZERO, month = BigDecimal.ZERO;
        LocalDate now = LocalDate.now();
        for (Object[] dep : deposits) {
            LocalDate day = (LocalDate) dep[1];
            if (!dep[0].equals(member.getAttribute("UserName")) || day.getYear() != now.getYear() || day.getMonth() != now.getMonth()) continue;
            month = month.add((BigDecimal) dep[2]);
            if (day.equals(now)) today = today.add((BigDecimal) dep[2]);
        }
        return new BigDecimal[]{today, month};
    }

    private String rdcLimit(Element member) {
        BigDecimal[] used = used(member);
        BigDecimal dailyMax = new BigDecimal(member.getAttribute("DailyMax")), monthlyMax = new BigDecimal(member.getAttribute("MonthlyMax"));
        return "<RdcLimit UserDailyMax='" + dailyMax + "' DailyUsed='" + used[0] + "' DailyRemaining='" + dailyMax.subtract(used[0])
                + "' UserMonthlyMax='" + monthlyMax + "' MonthlyRemaining='" + monthlyMax.subtract(used[1]) + "' OutputMsg=''/>";
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Element member(String user) {
        for (Element m : children("Member")) if (m.getAttribute("UserName").equalsIgnoreCase(user)) return m;
        return null;
    }

    private List<Element> children(String tag) { return children(data.getDocumentElement(), tag); }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    /** The elements under a container element, each with all its attributes. */
    private static String copy(String container, List<Element> elements) {
        StringBuilder sb = new StringBuilder("<").append(container).append(">");
        for (Element e : elements) {
            sb.append('<').append(e.getTagName());
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                sb.append(' ').append(a.getNodeName()).append("='").append(attr(a.getNodeValue())).append('\'');
            }
            sb.append("/>");
        }
        return sb.append("</").append(container).append(">").toString();
    }

    private static String ok(String message) { return status("0", message); }

    private static String status(String code, String message) {
        return "<status code='" + code + "' message='" + attr(message) + "'/>";
    }

    private static String attr(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static String money(BigDecimal amount) { return NumberFormat.getCurrencyInstance(Locale.US).format(amount); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
