// Stand-in for the SDK's back-end servers (login and members, tool list, VIP, billing, logs, events, web pages): one plain program, state in memory.
//
// Run from the project root:  java stubs/server/Server.java [APPID:APPKEY ...]   (default app YOUR_APP_ID:YOUR_API_KEY, as MyApplication)
// Listens on 127.0.0.1:443 (TLS, key store stubs/server/keystore.p12, password changeit) and 127.0.0.1:80 (plain); the SDK
// reaches it unchanged through -Djdk.net.hosts.file=stubs/server/hosts and -Djavax.net.ssl.trustStore=stubs/server/keystore.p12.
// Endpoints are told apart by the last segment of the path, on any of the hosts; hosts service-webpage.* serve small HTML pages,
// /Image/NAME.png a solid-colour PNG. Accounts, open-id bindings, migration codes, phone bindings and trades live in memory.
// Tests may change the answers their inputs can't reach:  GET /StandIn/Set?MaintainStatus=1&PrivacySwitch=0&MemberVersion=2
// &ShowVIPModal=0&ShowVVIPModal=0&BannerStatus=1&ToolListStatus=0&BannerMemo=1&SDKLog=1&MigrateCodeSeconds=0 ;  /StandIn/Reset (settings back to defaults) ;
// /StandIn/Requests?name=SetEvent (the requests received, newest last).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    static final String WEB = "https://service-webpage.example";
    static final Map<String, String> apps = new HashMap<>();          // AppID -> AppKey
    static final Map<String, String> settings = new LinkedHashMap<>();
    static final Map<String, Member> members = new LinkedHashMap<>(); // NPUID -> member
    static final Map<String, Member> openIds = new HashMap<>();       // "channel:openId" -> member
    static final Map<String, Migration> codes = new HashMap<>();      // migration code -> issuer
    static final Map<String, String> smsCodes = new HashMap<>();      // NPUID|phone -> verification code
    static final Map<String, Trade> trades = new HashMap<>();         // TradeID -> trade
    static final List<Map<String, Object>> received = new ArrayList<>();
    static final Random random = new Random();
    static int next = 0, tickets = 0;

    static class Member { String npuid, gameUid, account, password, token = "", webPassword = "", phone; }
    static class Migration { Member member; String roleInfo; long expires; }
    static class Trade { String gameUid, itemId, order; boolean verified; }
    static class Req {
        String method, host, path, name, body = ""; Map<String, String> p = new LinkedHashMap<>(); int files;
        String get(String k) { return p.getOrDefault(k, ""); }
    }

    public static void main(String[] args) throws Exception {
        apps.put("YOUR_APP_ID", "YOUR_API_KEY");
        for (String a : args) apps.put(a.substring(0, a.indexOf(':')).toUpperCase(), a.substring(a.indexOf(':') + 1));
        reset();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/keystore.p12")) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer s : List.of(https, http)) {
            s.createContext("/", Server::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stand-in server on 127.0.0.1:443 and :80, apps " + apps.keySet());
    }

    static void reset() {
        settings.clear();
        String[] kv = {"MaintainStatus", "0", "PrivacySwitch", "1", "MemberVersion", "1", "SDKLog", "0", "ShowVIPModal", "1",
                "ShowVVIPModal", "1", "BannerStatus", "0", "ToolListStatus", "1", "BannerMemo", "2", "MigrateCodeSeconds", "180"};
        for (int i = 0; i < kv.length; i += 2) settings.put(kv[i], kv[i + 1]);
    }

    static void handle(HttpExchange x) {
        try {
            Req r = read(x);
            Object out;
            synchronized (Server.class) {
                if (!r.path.startsWith("/StandIn/")) {
                    received.add(obj("name", r.name, "host", r.host, "path", r.path, "params", r.p, "body", r.body));
                    if (received.size() > 1000) received.remove(0);
                }
                out = route(r);
            }
            byte[] bytes = out instanceof byte[] ? (byte[]) out : (out instanceof String ? (String) out : json(out)).getBytes(StandardCharsets.UTF_8);
            String type = out instanceof byte[] ? "image/png" : out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
            String line = r.method + " " + r.host + r.path + " " + r.p + (r.body.isEmpty() || !r.p.isEmpty() ? "" : " " + r.body)
                    + " -> " + (out instanceof Map || out instanceof List ? json(out) : type);
            System.out.println(line.length() > 400 ? line.substring(0, 400) + "..." : line);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(out == null ? 404 : 200, bytes.length);
            x.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    static Req read(HttpExchange x) throws Exception {
        Req r = new Req();
        r.method = x.getRequestMethod();
        String host = x.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
        r.path = x.getRequestURI().getPath();
        r.name = r.path.substring(r.path.lastIndexOf('/') + 1).toLowerCase();
        form(r.p, x.getRequestURI().getRawQuery());
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            // the upload writes every field as a part; the file parts are counted, not kept
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
                int gap = part.indexOf("\r\n\r\n");
                if (gap < 0 || !part.contains("name=\"")) continue;
                String head = part.substring(0, gap), value = part.substring(gap + 4).replaceAll("\r\n$", "");
                String name = head.substring(head.indexOf("name=\"") + 6, head.indexOf('"', head.indexOf("name=\"") + 6));
                if (head.contains("filename=")) r.files++;
                else r.p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            r.body = new String(body, StandardCharsets.UTF_8);
            if (!r.body.startsWith("{") && !r.body.startsWith("[")) form(r.p, r.body);
        }
        return r;
    }

    static void form(Map<String, String> p, String s) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static Object route(Req r) {
        switch (r.path) {
            case "/StandIn/Set": settings.putAll(r.p); return settings;
            case "/StandIn/Reset": reset(); return settings;
            case "/StandIn/Requests":
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> q : received) if (r.get("name").isEmpty() || q.get("name").equals(r.get("name").toLowerCase())) list.add(q);
                return list;
        }
        if (r.path.startsWith("/Image/")) return png(r.name);
        if (r.host.startsWith("service-webpage")) return page(r.path);
        switch (r.name) {
            // members (api.gamesdk.example/api/MemberV3, api.portal.example)
            case "makelogin": return makeLogin(r);
            case "openid": return openId(r);
            case "openidquery": return openIdQuery(r);
            case "queryfbconnection": return fbQuery(r);
            case "fbconnection": return fbConnection(r);
            case "getaccountmigrate": return getMigrate(r);
            case "queryaccountmigrate": return queryMigrate(r);
            case "useaccountmigrate": return useMigrate(r);
            case "getwebaccountlogin": return webAccount(r);
            case "getmaintainstatusv3": return maintainStatus(r);
            // tool list (api-sdk.gamesdk.example, api-sdk.gameplatform.example, api.gameplatform.example)
            case "gettoolliststate": return toolListState(r);
            case "gettoollistbookmark": return bookmarks(r);
            case "banner": return banners(r);
            case "announcementlistmainpage": return board(r, 0);
            case "announcementlistsecondpage": return board(r, Integer.parseInt(r.p.getOrDefault("Index", "1")));
            case "customerservicepage": return customerServicePage(r);
            case "cstoolspagetext": return questionPage(r);
            case "postfile": return upload(r);
            case "gettoollistaccount": return accountLabels(r);
            case "fastloginurl": return fastLogin(r);
            case "qrcodelogin": return r.get("Data").isEmpty() ? status(-1, "Data is missing") : status(1, "QR code login accepted");
            case "gametoolsvvipmaintitle": return vipMenu(r);
            case "gametoolsvvipnewdiscountinfo": return vipNews(r);
            case "getlist": return giftList(r);
            case "vipstorelink": return obj("Status", 1, "Data", obj("Url", WEB + "/VIP/Store"));
            case "preloginmodal_get": return preLoginModal(r);
            // phone binding and VIP (api.gameplatform.example/API/PhoneMemberBind, api.gamesdk.example/API/PhoneMemberBind)
            case "checkverifycode": return sendVerifyCode(r);
            case "bindphoneaccount": return bindPhone(r);
            case "checkbinded": return checkBinded(r);
            case "fianlcheckbinded": return finalCheckBinded(r);
            case "vipmemberqualifications": return vipMember(r);
            case "goldvipqualifications": return goldVip(r);
            case "gametoolsgamebindvip": return bindVip(r);
            case "checkbirthdayserial": return birthday(r);
            // billing (apibilling.payments.example/IAP, api.payments.example/api/Google)
            case "mobilecreate": return createTrade(r);
            case "mobilereceipt": return verifyReceipt(r);
            case "purchase": return purchase(r);
            // logs and events
            case "setlog": case "setevent": return status(1, "accepted");
        }
        return null;
    }

    // ---- members ----

    static Object makeLogin(Req r) {
        Object e = sign(r, "sign", k -> k + r.get("PackageName") + r.get("Account") + r.get("AppID") + r.get("Password"));
        if (e != null) return e;
        if (maintaining()) return status(-3, "Maintain");
        if (r.get("Account").isEmpty()) return login(newMember("guest"));
        Member m = byAccount(r.get("Account"));
        if (m == null) return status(-107, "AccountError");
        if (!m.password.equals(r.get("Password"))) return status(-110, "PasswordError");
        return login(m);
    }

    // OpenIDLogin, SwitchOpenID, AccountMigrateLogin log in (a new member for a new open id); BindingOpenID sends NPUID and binds
    static Object openId(Req r) {
        Object e = openIdSign(r);
        if (e != null) return e;
        if (maintaining()) return status(-3, "Maintain");
        return loginOrBind(r, r.get("OpenIDChannel"), r.get("OpenID"));
    }

    static Object openIdQuery(Req r) {
        Object e = openIdSign(r);
        if (e != null) return e;
        Member m = openIds.get(r.get("OpenIDChannel") + ":" + r.get("OpenID"));
        return m == null ? status(3, "not bound") : obj("Status", 2, "Msg", "bound", "GameUID", m.gameUid, "NPUID", m.npuid, "Account", m.account);
    }

    static Object fbQuery(Req r) {
        Object e = fbSign(r);
        if (e != null) return e;
        Member m = openIds.get("FB:" + r.get("FBUserID"));
        return m == null ? status(1, "not bound") : obj("Status", 0, "Msg", "bound", "NPUID", m.npuid, "Account", m.account, "NPGameUID", m.gameUid);
    }

    // FBBinding sends NPUID and binds; FBSwitch and FBLogin log in (a new member for a new Facebook user)
    static Object fbConnection(Req r) {
        Object e = fbSign(r);
        if (e != null) return e;
        if (maintaining()) return status(-3, "Maintain");
        return loginOrBind(r, "FB", r.get("FBUserID"));
    }

    static Object loginOrBind(Req r, String channel, String id) {
        Member owner = openIds.get(channel + ":" + id);
        if (!r.get("NPUID").isEmpty()) {
            Member m = find(r.get("NPUID"));
            if (m == null) return status(-107, "AccountError");
            if (owner != null && owner != m) return status(-115, "AccountBoundFail");
            bind(m, channel, id);
            return login(m);
        }
        if (owner == null) bind(owner = newMember(channel.toLowerCase()), channel, id);
        return login(owner);
    }

    // one open id per channel and member
    static void bind(Member m, String channel, String id) {
        openIds.entrySet().removeIf(e -> e.getValue() == m && e.getKey().startsWith(channel + ":"));
        openIds.put(channel + ":" + id, m);
    }

    static Object getMigrate(Req r) {
        Object e = sign(r, "sign", k -> r.get("NPUID") + k + r.get("PackageName") + r.get("AppID") + k);
        if (e != null) return e;
        Member m = find(r.get("NPUID"));
        if (m == null) return status(-107, "AccountError");
        if (!r.get("Password").isEmpty() && !r.get("Password").equals(m.password)) return status(-110, "PasswordError");
        codes.values().removeIf(g -> g.member == m);
        Migration g = new Migration();
        g.member = m;
        g.roleInfo = r.get("GameRoleInfo");
        g.expires = System.currentTimeMillis() + 1000L * Long.parseLong(settings.get("MigrateCodeSeconds"));
        String code = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 12);
        codes.put(code, g);
        return obj("Status", 1, "AccountTransferToken", code);
    }

    static Object queryMigrate(Req r) {
        Object e = sign(r, "sign", k -> r.get("OpenIDChannel") + "1" + r.get("AppID") + r.get("AccountTransferToken") + k);
        if (e != null) return e;
        Object bad = badCode(r);
        if (bad != null) return bad;
        Migration g = codes.get(r.get("AccountTransferToken").toUpperCase());
        if (g.member.npuid.equals(r.get("NPUID"))) return status(9, "code issued by this account");
        return obj("Status", 8, "GameRoleInfo", g.roleInfo, "Account", g.member.account);
    }

    // moves the caller's open id to the account that issued the code; the AccountMigrateLogin that follows logs into it
    static Object useMigrate(Req r) {
        Object e = sign(r, "sign", k -> k + r.get("GameUID") + r.get("AppID") + r.get("AccountTransferToken") + k);
        if (e != null) return e;
        Object bad = badCode(r);
        if (bad != null) return bad;
        if (r.get("OpenID").isEmpty() || r.get("OpenIDChannel").isEmpty()) return status(-1, "OpenID is missing");
        Migration g = codes.remove(r.get("AccountTransferToken").toUpperCase());
        bind(g.member, r.get("OpenIDChannel"), r.get("OpenID"));
        return obj("Status", 1, "NPUID", g.member.npuid, "NPGameUID", g.member.gameUid, "Account", g.member.account);
    }

    static Object badCode(Req r) {
        Migration g = codes.get(r.get("AccountTransferToken").toUpperCase());
        if (g == null) return status(-129, "unknown code");
        if (g.expires < System.currentTimeMillis()) {
            codes.remove(r.get("AccountTransferToken").toUpperCase());
            return status(-200, "Expires");
        }
        return null;
    }

    // a fresh web password for the account bound to the open id (LoginManager2.startLogin, the tool list's account tab)
    static Object webAccount(Req r) {
        Object e = sign(r, "sign", k -> r.get("NPUID") + k + r.get("PackageName") + r.get("AppID") + k);
        if (e != null) return e;
        Member m = openIds.get(r.get("OpenIDChannel") + ":" + r.get("OpenID"));
        if (m == null) return status(-107, "AccountError");
        m.webPassword = random("abcdefghijkmnpqrstuvwxyz23456789", 8);
        return obj("Status", 1, "Account", m.account, "Password", m.webPassword);
    }

    static Object fastLogin(Req r) {
        Member m = byAccount(r.get("Account"));
        if (m == null) return status(-107, "AccountError");
        if (m.webPassword.isEmpty() || !m.webPassword.equals(r.get("Password"))) return status(-110, "PasswordError");
        return status(1, WEB + "/FastLogin?Account=" + m.account);
    }

    static Object maintainStatus(Req r) {
        if (!apps.containsKey(r.get("appid").toUpperCase())) return obj("code", -101, "msg", "AppIDError");
        Map<String, Object> s = obj("Appid", r.get("appid"), "MaintainType", 3, "MaintainStatus", Integer.parseInt(settings.get("MaintainStatus")),
                "MaintainTitle", "Maintenance", "MaintainAnnouncement", "The game servers are under maintenance. Please come back later.",
                "SDKLog", settings.get("SDKLog"), "PrivacySwitch", Integer.parseInt(settings.get("PrivacySwitch")),
                "PrivacyURL", WEB + "/Privacy", "MemberURL", WEB + "/Member", "MemberUpdateURL", WEB + "/MemberUpdate",
                "MemberVersion", settings.get("MemberVersion"));
        return obj("code", 1, "msg", "OK", "ResultObj", obj("Obj", obj("MaintainStatus", List.of(s))));
    }

    // ---- tool list ----

    static Object toolListState(Req r) {
        if (!apps.containsKey(r.get("AppID").toUpperCase())) return status(-101, "AppIDError");
        return obj("Status", 1, "Data", List.of(obj("Color", "#FFC107", "Status", Integer.parseInt(settings.get("ToolListStatus")), "ToolListVersion", r.get("ToolListVersion"),
                "AppID", r.get("AppID"), "PackageName", r.get("PackageName"), "OSType", "1", "Language", "", "PicUrl", image("toollist"),
                "BannerStatus", Integer.parseInt(settings.get("BannerStatus")), "ShowVIPModal", Integer.parseInt(settings.get("ShowVIPModal")),
                "ShowVVIPModal", Integer.parseInt(settings.get("ShowVVIPModal")), "TimeZone", 8,
                "FunctionName", List.of(obj("Toollist", 1, "Chatroom", 0)))));
    }

    static Object bookmarks(Req r) {
        if (!apps.containsKey(r.get("AppID").toUpperCase())) return status(-101, "AppIDError");
        List<Object> data = new ArrayList<>();
        String[] types = {"Banner", "9sGroup", "Account", "9sCs", "VIP"};
        for (int i = 0; i < types.length; i++)
            data.add(obj("ID", i + 1, "Bookmark", types[i], "Status", i + 1, "Memo", i == 0 ? settings.get("BannerMemo") : "", "Logdate", String.valueOf(today()),
                    "Type", types[i], "WebViewURL", WEB + "/ToolList/" + types[i],
                    "PicUrlRelease", image("tab" + (i + 1)), "PicUrlPressed", image("tab" + (i + 1) + "r")));
        return obj("Status", 1, "Data", data);
    }

    // LinkType 1 browser, 2 nothing, 3 in-app page, 4 pre-login modal
    static Object banners(Req r) {
        List<Object> data = new ArrayList<>();
        for (int i = 1; i <= 4; i++)
            data.add(obj("Index", i, "PicUrl", image("banner" + i), "Url", i == 4 ? "" : WEB + "/Banner/" + i, "LinkType", i, "PreAppID", i == 4 ? "PRE1" : ""));
        return obj("Status", 1, "Data", data);
    }

    static Object board(Req r, int index) {
        List<Object> data = new ArrayList<>();
        String[] types = index == 0 ? new String[] {"Webview", "Nextpage", "Browser"} : new String[] {"Webview", "Webview"};
        for (int i = 1; i <= types.length; i++) {
            String title = index == 0 ? "Notice " + i : "Notice " + index + "-" + i;
            data.add(obj("Index", i, "Title", title, "Type", types[i - 1], "NewPost", i == 1 ? 1 : 0,
                    "Url", WEB + "/Board/" + (index == 0 ? "" : index + "-") + i, "Sort", i));
        }
        return obj("Status", 1, "LogDate", today(), "Data", data);
    }

    static Object customerServicePage(Req r) {
        return obj("Status", 1, "Data", List.of(
                obj("Index", 1, "Title", "Help center", "LinkType", "Webview", "Url", WEB + "/Contact/Index"),
                obj("Index", 2, "Title", "Ask a question", "LinkType", "BananaCS", "Url", ""),
                obj("Index", 3, "Title", "My questions", "LinkType", "CSQuery", "Url", WEB + "/Contact/Query")));
    }

    // PageName 1: question types, for a member with a bound phone (-103 asks for the binding); PageName 2: the form's labels
    static Object questionPage(Req r) {
        if (r.get("PageName").equals("2"))
            return obj("Status", 1, "Data", List.of(labels("Type", "Question type", "ServerID", "Server", "RoleID", "Role", "Email", "E-mail",
                    "Time", "Date and time", "DescriptionTitle", "Description", "DescriptionHint", "Describe the problem", "Picture", "Pictures",
                    "File", "Add picture", "NoFile", "No picture", "FileHint", "Up to 3 pictures of 3 MB", "Submit", "Submit", "Cancel", "Cancel",
                    "ErrorForServerID", "Enter the server", "ErrorForRoleID", "Enter the role", "ErrorForEmail", "Enter the e-mail",
                    "ErrorForEmailForFormat", "The e-mail is not valid", "ErrorForQuestionType", "Choose a question type",
                    "ErrorForQuestionDate", "Choose the date", "ErrorForReturnContent", "Describe the problem",
                    "ErrorForImageSize", "A picture is over 3 MB", "ErrorForImageCount", "At most 3 pictures",
                    "ErrorForImageOther1", "The picture can't be read", "ErrorForImageOther2", "Choose another picture",
                    "SelectDate", "Select the date", "SelectTime", "Select the time", "Next", "Next", "Confirm", "Confirm",
                    "ErrorForPermission1", "Allow reading pictures", "ErrorForPermission2", "Allow it in the settings")));
        Member m = member(r);
        if (m == null) return status(-2, "Data_Not_Exists");
        if (m.phone == null) return status(-103, "bind a phone first");
        return obj("Status", 1, "Title", "Question type", "Data", List.of(obj("QuestionTypeName", "Account", "QuestionType", "1"),
                obj("QuestionTypeName", "Payment", "QuestionType", "2"), obj("QuestionTypeName", "Bug report", "QuestionType", "3")));
    }

    static Object upload(Req r) {
        for (String k : List.of("QuestionType", "Email", "QuestionDate", "ReturnContent"))
            if (r.get(k).isEmpty()) return status(-5, k + " is required");
        if (!r.get("Email").contains("@")) return status(-5, "The e-mail is not valid");
        return status(1, "Question #" + ++tickets + " received with " + r.files + " picture(s)");
    }

    static Object accountLabels(Req r) {
        return obj("Status", 1, "Data", List.of(labels("game_account", "Game account", "playgame_name", "Play Games name", "role_id", "Role",
                "server_id", "Server", "web_password_btn", "Web password", "get_web_password", "Get web password",
                "get_web_password_loading", "Loading...", "get_web_password_again", "Get again", "password_valid", "Valid for",
                "qrcode_login", "QR code login", "copy_data", "Copy", "key1", "Fast login", "key2", "")));
    }

    static Object vipMenu(Req r) {
        return obj("Status", 1, "LogDate", String.valueOf(today()), "Data", List.of(
                obj("Title", "VIP data", "ActionType", "VIPDataBind", "Sort", "1", "SubTitle1", "", "SubTitle2", ""),
                obj("Title", "VIP news", "ActionType", "VIPNEWMessage", "Sort", "2", "SubTitle1", "", "SubTitle2", ""),
                obj("Title", "Gift codes", "ActionType", "VIPGiftCodeCenter", "Sort", "3", "SubTitle1", "Gift", "SubTitle2", "Code"),
                obj("Title", "VIP store", "ActionType", "VIPMarket", "Sort", "4", "SubTitle1", "", "SubTitle2", "")));
    }

    static Object vipNews(Req r) {
        return obj("Status", 1, "Data", List.of(
                obj("ServiceContent", "<p>Double points this week.</p>", "StartTime", LocalDate.now().toString(), "Sort", "1"),
                obj("ServiceContent", "<p>New VIP gifts.</p>", "StartTime", LocalDate.now().minusDays(7).toString(), "Sort", "2")));
    }

    static Object giftList(Req r) {
        Member m = member(r);
        if (m == null) return status(-2, "Data_Not_Exists");
        String month = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"));
        return obj("Status", 1, "Data", List.of(obj("Title", "Monthly VIP gift", "Description", "VIP" + month + m.npuid, "Url", WEB + "/Gift/1"),
                obj("Title", "Welcome gift", "Description", "WELCOME" + m.npuid, "Url", WEB + "/Gift/2")));
    }

    // phone not bound: the binding form (-103); bound: the gift page
    static Object preLoginModal(Req r) {
        Member m = member(r);
        if (m == null) return status(-2, "Data_Not_Exists");
        if (m.phone == null)
            return obj("Status", -103, "Msg", "bind a phone", "AreaCode", areaCodes(), "Page1", List.of(labels("BigTitle", "Bind your phone",
                    "MainTitle", "Bind a phone number to get the gift", "SubTitle1", "Phone number", "SubTitle2", "Verification code",
                    "ButtonText1_1", "Send code", "ButtonText3", "Bind", "TextBox_Placeholder1", "Phone number", "TextBox_Placeholder2", "Code")));
        return obj("Status", 1, "Data", List.of(obj("Title", "Your gift", "Language", r.get("Language"), "BtnStatus_A", 1,
                "BtnStatus_C", 1, "BtnContent_C", "Community", "BannerURL", image("gift"), "ModalContent", "Gift code: PRE" + m.npuid,
                "BtnUrl_A", WEB + "/Gift/Store", "BtnUrl_C", WEB + "/Gift/Community")));
    }

    // ---- phone binding and VIP: answers carry "code" and "msg" ----

    static Object sendVerifyCode(Req r) {
        Member m = member(r);
        if (r.get("PhoneNumber").isEmpty()) return obj("code", -1, "msg", "PhoneNumber is required");
        if (m == null) return obj("code", -2, "msg", "Data_Not_Exists");
        String code = random("0123456789", 6);
        smsCodes.put(m.npuid + "|" + r.get("PhoneNumber"), code);
        return obj("code", 1, "msg", "Verification code sent to +" + r.get("PhoneNumber") + ": " + code);
    }

    static Object bindPhone(Req r) {
        Member m = member(r);
        if (m == null) return obj("code", -2, "msg", "Data_Not_Exists");
        if (r.get("Code").isEmpty() || !r.get("Code").equals(smsCodes.get(m.npuid + "|" + r.get("PhoneNumber"))))
            return obj("code", -1, "msg", "Wrong verification code");
        m.phone = r.get("PhoneNumber");
        return obj("code", 1, "msg", "Phone bound");
    }

    static Object checkBinded(Req r) {
        Member m = member(r);
        if (m == null) return obj("code", -1, "msg", "Data_Not_Exists");
        return m.phone == null ? obj("code", 1, "msg", "not bound") : obj("code", -2, "msg", "already bound");
    }

    static Object finalCheckBinded(Req r) {
        Member m = member(r);
        return m == null || m.phone == null ? obj("code", -1, "msg", "not bound") : obj("code", 1, "msg", "bound");
    }

    // a VIP member is one whose phone is bound: 1, else -101 (QueryVIP and the VIP check both ask here)
    static Object vipMember(Req r) {
        Member m = member(r);
        if (m == null) return obj("code", -100, "msg", "Data_Not_Exists");
        return m.phone == null ? obj("code", -101, "msg", "not qualified") : obj("code", 1, "msg", "VIP member");
    }

    static Object goldVip(Req r) {
        if (!apps.containsKey(r.get("AppID").toUpperCase())) return obj("code", -101, "msg", "AppIDError");
        return obj("code", 1, "msg", "OK", "Data", List.of(obj("BigTitle", "Gold VIP", "ButtonText1", "Join", "CheckText", "Don't show again today",
                "EventBNUrl", image("goldvip"), "WebURL", WEB + "/VIP/Gold")));
    }

    static Object bindVip(Req r) {
        Member m = member(r);
        if (m == null) return obj("code", -100, "msg", "Data_Not_Exists");
        if (m.phone != null) return obj("code", -102, "msg", "already binding");
        String[] keys = {"BigTitle", "MainTitle", "SubTitle1", "SubTitle2", "ButtonText1", "ButtonText2", "ButtonText3", "ButtonText1_1",
                "ButtonText1_2", "ButtonText1_3", "ButtonText2_1", "ButtonText2_2", "ButtonText2_3", "ButtonText3_1", "ButtonText3_2",
                "ButtonText3_3", "ButtonText3_4", "ButtonText3_5", "TextBox_Placeholder1", "TextBox_Placeholder2", "CheckText", "Note",
                "CommunicationSoftWare", "GiftName"};
        Map<String, Object> out = obj("code", 1, "msg", "OK", "AreaCode", areaCodes(), "AgeRange", List.of(obj("Index", 1, "AgeRange", "Under 18"),
                obj("Index", 2, "AgeRange", "18-29"), obj("Index", 3, "AgeRange", "30-44"), obj("Index", 4, "AgeRange", "45 and over")));
        for (int page = 1; page <= 6; page++) {
            Map<String, Object> texts = new LinkedHashMap<>();
            for (String k : keys) texts.put(k, "VIP page " + page + " " + k);
            texts.put("EventBNUrl", image("vip" + page));
            out.put("Page" + page, List.of(texts));
        }
        return out;
    }

    static Object birthday(Req r) {
        Member m = member(r);
        if (m == null) return obj("code", -100, "msg", "Data_Not_Exists");
        String code = "BD" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM")) + m.npuid;
        return obj("code", 1, "msg", "OK", "ResultObj", obj("Obj", labels("BirthdayText1", "Happy birthday!", "BirthdayText2",
                "A gift for your birthday month", "BirthdayText3", "Your gift code", "BirthdayText4", "Use it in the game's gift menu",
                "BirthdayText5", "Valid this month", "BirthdayText6", "Copy", "BirthdayText7", code, "BirthdayText8",
                "Don't show again this month", "BirthdayText9", "Birthday gift")));
    }

    // ---- billing ----

    static Object createTrade(Req r) {
        for (String k : List.of("GameUID", "ItemID", "AppID", "PackageName", "ts", "sign"))
            if (r.get(k).isEmpty()) return status(-1, k + " is missing");
        if (!md5(r.get("GameUID") + "GOOGLE" + r.get("PackageName") + r.get("ItemID") + r.get("ts") + r.get("AppID")).equals(r.get("sign")))
            return status(-100, "SignError");
        if (find(r.get("GameUID")) == null) return status(-414, "Google Play Not Logined");
        Trade t = new Trade();
        t.gameUid = r.get("GameUID");
        t.itemId = r.get("ItemID");
        String id = "T" + System.currentTimeMillis() + (++next);
        trades.put(id, t);
        return obj("Status", 1, "TradeID", id);
    }

    static Object verifyReceipt(Req r) {
        if (!md5(r.get("tradeid") + r.get("ts") + "buy").equals(r.get("sign"))) return status(-100, "SignError");
        Trade t = trades.get(r.get("tradeid"));
        if (t == null) return status(-411, "unknown trade");
        if (t.verified) return status(-410, "already verified");
        if (r.get("receipt").isEmpty()) return status(-1, "receipt is missing");
        t.verified = true;
        t.order = r.get("billingorder");
        return status(1, "OK");
    }

    // an unconsumed purchase reported again: its trade is settled, so it may be consumed
    static Object purchase(Req r) {
        Trade t = trades.get(r.get("developerPayload"));
        if (t == null || r.get("purchaseToken").isEmpty()) return obj("code", -1, "msg", "unknown purchase");
        t.verified = true;
        t.order = r.get("orderId");
        return obj("code", 1, "msg", "OK");
    }

    // ---- helpers ----

    static boolean maintaining() { return settings.get("MaintainStatus").equals("1"); }

    static Object openIdSign(Req r) {
        Object e = sign(r, "sign", k -> k + r.get("OpenIDChannel") + r.get("OpenID") + r.get("AppID") + k);
        if (e == null && (r.get("OpenID").isEmpty() || r.get("OpenIDChannel").isEmpty())) return status(-1, "OpenID is missing");
        return e;
    }

    static Object fbSign(Req r) {
        Object e = sign(r, "Sign", k -> r.get("AppID") + r.get("FBAppID") + "1" + r.get("FBUserID") + k);
        if (e == null && (r.get("FBAppID").isEmpty() || r.get("FBUserID").isEmpty())) return status(-136, "FBAppID or FBUserID is missing");
        return e;
    }

    // null when the app is known and the sign was made with its key
    static Object sign(Req r, String name, Function<String, String> text) {
        if (r.get("AppID").isEmpty() || r.get(name).isEmpty()) return status(-1, "AppID or " + name + " is missing");
        String key = apps.get(r.get("AppID").toUpperCase());
        if (key == null) return status(-101, "AppIDError");
        return md5(text.apply(key)).equals(r.get(name)) ? null : status(-106, "AppKeyError");
    }

    static Member newMember(String prefix) {
        Member m = new Member();
        next++;
        m.npuid = String.valueOf(10000000 + next);
        m.gameUid = String.valueOf(20000000 + next);
        m.account = prefix + m.npuid;
        m.password = random("abcdefghijkmnpqrstuvwxyz23456789", 8);
        members.put(m.npuid, m);
        return m;
    }

    static Map<String, Object> login(Member m) {
        m.token = random("0123456789abcdef", 32);
        List<String> bound = new ArrayList<>();
        for (Map.Entry<String, Member> e : openIds.entrySet())
            if (e.getValue() == m) bound.add(e.getKey().substring(0, e.getKey().indexOf(':')));
        return obj("Status", 1, "Account", m.account, "Password", m.password, "NPUID", m.npuid, "NPGameUID", m.gameUid,
                "Token", m.token, "BindingOpenIDArray", bound);
    }

    // the member a tool-list, phone or VIP request names, under whichever id key it uses
    static Member member(Req r) { return find(r.get("UID"), r.get("Uid"), r.get("GameUID"), r.get("GameUid"), r.get("NPUID")); }

    // a member by NPUID or game UID, trying each id given
    static Member find(String... ids) {
        for (String id : ids)
            for (Member m : members.values()) if (!id.isEmpty() && (id.equals(m.npuid) || id.equals(m.gameUid))) return m;
        return null;
    }

    static Member byAccount(String account) {
        for (Member m : members.values()) if (m.account.equals(account)) return m;
        return null;
    }

    static List<Object> areaCodes() {
        return List.of(obj("Area", "Taiwan", "AreaCode", "886", "Description", "Taiwan +886"),
                obj("Area", "Hong Kong", "AreaCode", "852", "Description", "Hong Kong +852"),
                obj("Area", "Japan", "AreaCode", "81", "Description", "Japan +81"));
    }

    static int today() { return Integer.parseInt(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)); }

    static String image(String name) { return WEB + "/Image/" + name + ".png"; }

    static String random(String chars, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static Map<String, Object> status(int status, String message) {
        return obj("Status", status, "Msg", message);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> labels(String... kv) { return obj((Object[]) kv); }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(e));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        b.append('"');
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static byte[] png(String name) {
        try {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, name.endsWith("r.png") ? 0.6f : 0.9f);
            for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static String page(String path) {
        String title = path.length() > 1 ? path.substring(1).replace('/', ' ') : "Home";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + "<p>Stand-in page for " + path + ".</p>" + (path.startsWith("/Contact/") ? "<p><a href=\"/Contact/Close\">Close</a></p>" : "")
                + "</body></html>";
    }
}
