// Stand-in for the organization's web API, which can't be had here: a small server on this machine
// (JDK com.sun.net.httpserver) with in-memory data seeded at start; every answer is computed from
// that state. Start it with: java stubs/api/ApiServer.java 8089
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ApiServer {
    static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("api_user:api_password".getBytes(StandardCharsets.US_ASCII));
    static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    static class Org { int id; String name, taxId, address; int printReceipt; boolean useAch; String autoBatchAt = "", achRouting = "", achAccount = ""; }
    record Login(int id, int orgId, String email, String password) { }
    record Client(int id, String firstName, String lastName, String company, double maxAmount) { }
    record Card(int id, int clientId, String number, String exp, boolean active) { }
    static class Batch { int id, orgId, loginId; Date openedOn, closedOn; double total; }
    static class Voucher { int id, cardId, batchId; Date date; double value; boolean cancelled; }
    /** A value that is JSON already. */
    record Raw(String json) { }

    final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    final Map<Integer, Org> orgs = new HashMap<>();
    final List<Login> logins = new ArrayList<>();
    final Map<Integer, Client> clients = new HashMap<>();
    final List<Card> cards = new ArrayList<>();
    final Map<Integer, Batch> batches = new HashMap<>();
    final List<Voucher> vouchers = new ArrayList<>();
    int nextVoucherId = 1006, nextBatchId = 12;

    ApiServer() {
        dates.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        org(1, "Congregation Beth Shalom", "11-1111111", "1200 Ocean Parkway\nBrooklyn, NY 11230", 3);
        org(2, "Ahavas Chesed Yeshiva", "22-2222222", "45 Maple Avenue\nMonsey, NY 10952", 2);
        org(3, "Bikur Cholim Fund", "33-3333333", "310 Grand Street\nNew York, NY 10002", 1);
        org(4, "Hatzalah Volunteers", "44-4444444", "18 Lee Avenue\nBrooklyn, NY 11211", 1);
        logins.add(new Login(1, 1, "office@bethshalom.org", "shalom-office"));
        logins.add(new Login(2, 2, "office@ahavaschesed.org", "chesed-office"));
        logins.add(new Login(3, 3, "office@bikurcholim.org", "cholim-office"));
        logins.add(new Login(4, 1, "frontdesk@bethshalom.org", "shalom-desk"));
        logins.add(new Login(5, 4, "office@hatzalah.org", "hatzalah-office"));
        clients.put(101, new Client(101, "Levi", "Goldberg", "Goldberg Family Fund", 500));
        clients.put(102, new Client(102, "Sarah", "Katz", "Katz Charitable Trust", 1000));
        cards.add(new Card(1, 101, "6035001234567890", "1228", true));
        cards.add(new Card(2, 102, "6035009876543210", "0627", true));
        cards.add(new Card(3, 101, "6035005555444433", "0925", false));
        batch(10, 1, 1, "2026-12-01T09:00:00.000", "2026-12-07T18:00:00.000");
        batch(11, 1, 1, "2026-12-08T09:00:00.000", null);
        voucher(1001, 10, 1, 25.00, "2026-12-03T11:15:00.000");
        voucher(1002, 10, 2, 35.00, "2026-12-05T14:30:00.000");
        voucher(1003, 11, 1, 18.00, "2026-12-14T10:00:00.000");
        voucher(1004, 11, 2, 50.00, "2026-12-15T16:45:00.000");
        voucher(1005, 11, 1, 12.50, "2026-12-10T09:30:00.000");
        batches.get(10).total = 60.00;
    }

    void org(int id, String name, String taxId, String address, int printReceipt) {
        Org o = new Org();
        o.id = id; o.name = name; o.taxId = taxId; o.address = address; o.printReceipt = printReceipt;
        orgs.put(id, o);
    }

    void batch(int id, int orgId, int loginId, String openedOn, String closedOn) {
        Batch b = new Batch();
        b.id = id; b.orgId = orgId; b.loginId = loginId; b.openedOn = parse(openedOn); b.closedOn = closedOn == null ? null : parse(closedOn);
        batches.put(id, b);
    }

    Voucher voucher(int id, int batchId, int cardId, double value, String date) {
        Voucher v = new Voucher();
        v.id = id; v.batchId = batchId; v.cardId = cardId; v.value = value; v.date = date == null ? new Date() : parse(date);
        vouchers.add(v);
        return v;
    }

    Date parse(String date) {
        try {
            return dates.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String json(Object... keysAndValues) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            s.append(i == 0 ? "" : ",").append(quote(keysAndValues[i].toString())).append(':');
            Object value = keysAndValues[i + 1];
            s.append(value instanceof String ? quote((String) value) : value instanceof Raw ? ((Raw) value).json() : String.valueOf(value));
        }
        return s.append('}').toString();
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }

    static String array(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    String orgJson(Org o) {
        return json("OrganizationID", o.id, "OrgName", o.name, "TaxID", o.taxId, "DefaultAddress", new Raw(json("FullAddress", o.address)));
    }

    String cardJson(Card c) {
        if (c == null) return "null";
        Client holder = clients.get(c.clientId());
        return json("OJCCardId", c.id(), "CardNum", c.number(), "ExpDate", c.exp(), "ForClientId", c.clientId(), "IsActive", c.active(),
                "CardHolderName", holder.firstName() + " " + holder.lastName());
    }

    String clientJson(Client c) {
        return json("ClientAccountID", c.id(), "FirstName", c.firstName(), "LastName", c.lastName(), "CompanyName", c.company());
    }

    String voucherJson(Voucher v) {
        String number = cards.stream().filter(c -> c.id() == v.cardId).findFirst().get().number();
        return json("VoucherID", v.id, "VoucherNo", v.id, "VoucherDate", dates.format(v.date), "VoucherValue", v.value,
                "Last4Digits", number.substring(number.length() - 4), "ThroughOJCCardId", v.cardId, "ProcessedByBatchId", v.batchId);
    }

    String batchJson(Batch b) {
        return json("OrgAppBatchId", b.id, "ForOrgId", b.orgId, "ForOrgLoginId", b.loginId, "OpenedOn", dates.format(b.openedOn),
                "ClosedOn", b.closedOn == null ? null : dates.format(b.closedOn), "BatchTotal", b.total);
    }

    String settingsJson(Org o) {
        return json("OrgId", o.id, "PrintReceiptForSignature", o.printReceipt, "UseACH", o.useAch, "AutoBatchAt", o.autoBatchAt,
                "ACHRoutingNum", o.achRouting, "ACHAccountNum", o.achAccount);
    }

    Batch openBatch(int loginId) {
        return batches.values().stream().filter(b -> b.loginId == loginId && b.closedOn == null).findFirst().orElse(null);
    }

    String batchVouchers(Batch b) {
        return array(b == null ? List.of() : vouchers.stream().filter(v -> v.batchId == b.id && !v.cancelled).map(this::voucherJson).collect(Collectors.toList()));
    }

    /** A card by id, or by number (8 digits: the first and last four) and expiry. */
    Card findCard(int id, String number, String exp) {
        return cards.stream().filter(c -> id != 0 ? c.id() == id : c.exp().equals(exp) && (number.length() == 8
                ? c.number().startsWith(number.substring(0, 4)) && c.number().endsWith(number.substring(4)) : c.number().equals(number)))
                .findFirst().orElse(null);
    }

    /** Answers one request: status and body. */
    Object[] answer(String method, String[] p, Map<String, String> query, String body) {
        int id = p.length > 1 && p[1].matches("\\d{1,9}") ? Integer.parseInt(p[1]) : 0;
        int last = p[p.length - 1].matches("\\d{1,9}") ? Integer.parseInt(p[p.length - 1]) : 0;
        // The route is the method and the path's leading words, up to the first number.
        StringBuilder route = new StringBuilder(method + " " + p[0]);
        for (int i = 1; i < Math.min(p.length, 3) && !p[i].matches("\\d+"); i++) route.append('/').append(p[i]);
        switch (route.toString()) {
            case "GET Organizations":
                return ok(array(orgs.containsKey(id) ? List.of(orgJson(orgs.get(id))) : List.of()));
            case "GET orglogin/getorglogin":
                return ok(logins.stream().filter(l -> l.email().equalsIgnoreCase(query.get("loginEmailAddress")) && l.password().equals(query.get("loginPass")))
                        .map(l -> json("OrgLoginInfoId", l.id(), "ForOrgId", l.orgId(), "LoginEmailAddress", l.email())).findFirst().orElse("null"));
            case "GET OJCCards/":
                return ok(cardJson(findCard(Integer.parseInt(query.get("ojcCardID")), query.get("cardNum"), query.get("expDate"))));
            case "GET OJCCard":
                return ok(cardJson(p.length == 2 ? findCard(id, null, null) : findCard(0, p[1], p[2])));
            case "GET clientaccount":
                return clients.containsKey(id) ? ok(clientJson(clients.get(id))) : status(404, "No such account");
            case "GET vouchers/OrgAppBatchFromApp/Org":
            case "GET vouchers/OpenBatchVouchers":
                return ok(batchVouchers(openBatch(last)));
            case "GET vouchers/OrgAppBatch":
            case "GET vouchers/closedBatchVouchers":
                return ok(batchVouchers(batches.get(last)));
            case "GET OrgAppSettings":
                return orgs.containsKey(id) ? ok(settingsJson(orgs.get(id))) : status(404, "No such organization");
            case "GET OrgAppBatch/ClosedBatches":
            case "GET OrgAppBatch/ForLoginId":
                return ok(array(batches.values().stream().filter(b -> b.loginId == last && b.closedOn != null).map(this::batchJson).collect(Collectors.toList())));
            case "PUT clientaccount/RecommendationFromOrg/Save":
                return saveRecommendation(p);
            case "PUT vouchers/CancelVoucher":
                for (Voucher v : vouchers) {
                    if (v.id == Integer.parseInt(p[2]) && !v.cancelled && batches.get(v.batchId).closedOn == null) {
                        v.cancelled = true;
                        return ok("true");
                    }
                }
                return status(400, "The donation can't be voided");
            case "PUT OrgAppBatch/CloseBatch":
            case "PUT vouchers/Batch/close":
                Batch b = batches.get(last);
                if (b == null || b.closedOn != null) return status(400, "The batch is not open");
                b.closedOn = new Date();
                b.total = vouchers.stream().filter(v -> v.batchId == b.id && !v.cancelled).mapToDouble(v -> v.value).sum();
                return ok("true");
            case "PUT OrgAppSettings/Save":
            case "PUT OrgAppSettings":
                return saveSettings(body);
            default:
                return status(404, "No such route");
        }
    }

    /** Path: RecommendationFromOrg/Save/{clientId}/{orgId}/{loginId}/{amount}/{ojcCardId}. */
    Object[] saveRecommendation(String[] p) {
        Client client = clients.get(Integer.parseInt(p[3]));
        int orgId = Integer.parseInt(p[4]), loginId = Integer.parseInt(p[5]);
        double amount = Double.parseDouble(p[6]);
        Card card = findCard(Integer.parseInt(p[7]), null, null);
        if (client == null || card == null || !card.active() || card.clientId() != client.id() || !orgs.containsKey(orgId)) {
            return status(400, "The recommendation is not valid");
        }
        if (amount > client.maxAmount()) return status(451, "Over the donor's maximum");
        Batch batch = openBatch(loginId);
        if (batch == null) {
            batch(nextBatchId, orgId, loginId, dates.format(new Date()), null);
            batch = batches.get(nextBatchId++);
        }
        return ok(String.valueOf(voucher(nextVoucherId++, batch.id, card.id(), amount, null).id));
    }

    /** The body's keys are read ignoring case, as the app sends them as its model spells them. */
    Object[] saveSettings(String body) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = JSON_FIELD.matcher(body);
        while (m.find()) fields.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2).replaceAll("^\"|\"$", ""));
        Org o = orgs.get(Integer.parseInt(fields.getOrDefault("orgid", "0")));
        int printReceipt = Integer.parseInt(fields.getOrDefault("printreceiptforsignature", "0"));
        if (o == null || printReceipt < 1 || printReceipt > 3) return status(400, "The settings are not valid");
        o.printReceipt = printReceipt;
        o.useAch = Boolean.parseBoolean(fields.getOrDefault("useach", String.valueOf(o.useAch)));
        o.autoBatchAt = fields.getOrDefault("autobatchat", o.autoBatchAt);
        o.achRouting = fields.getOrDefault("achroutingnum", o.achRouting);
        o.achAccount = fields.getOrDefault("achaccountnum", o.achAccount);
        return ok("true");
    }

    static Object[] ok(String body) {
        return status(200, body);
    }

    static Object[] status(int code, String body) {
        return new Object[] {code, body};
    }

    void handle(HttpExchange exchange) throws IOException {
        Object[] reply;
        if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply = status(401, "Unauthorized");
        } else {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                reply = answer(exchange.getRequestMethod(), path.split("/", -1), query, body);
            } catch (RuntimeException e) {
                reply = status(400, String.valueOf(e));
            }
        }
        byte[] bytes = reply[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static HttpServer start(int port) throws IOException {
        ApiServer api = new ApiServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", exchange -> {
            synchronized (api) {
                api.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("API stand-in on http://127.0.0.1:" + port + "/api");
    }
}
