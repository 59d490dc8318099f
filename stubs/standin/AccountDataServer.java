/*
 * Stand-in for the carrier's account APIs (/sgw/sbplus/...), for local runs and tests; not the real
 * service. Listens on 127.0.0.1:18082 at the paths that the app's API URL string resources name.
 * Each account is kept in memory, seeded from stubs/standin/account-data.json and keyed by the
 * sign-in stand-in's user; a request is answered from the account of its Bearer token's user, and
 * every answer is worked out from it: usage totals from the usage records, the speed-limit status
 * from the reservation and charge mode, bill totals from their
 * items, the balance after a point use, the changed data charge setting. A request without a live
 * access token of SignInServer gets 401; a bad request gets the error shape the app parses
 * (resultCode/errorCode for JSON, statusCode for XML).
 * Start: java -cp <classes and gson> standin.AccountDataServer [seed file] (also starts SignInServer,
 * whose tokens it checks in-process), or AccountDataServer.start()/stop() in a test.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountDataServer {

    public static final int PORT = 18082;
    public static final String SEED = "stubs/standin/account-data.json";

    static class Usage {
        String date;
        float gb;
    }

    static class Product {
        String productId;
        String amount;
        String threshoNm;
        int dispOrder;
    }

    static class Item {
        int seqNm;
        String id;
        String name;
        int amount;
        String groupId;
        String groupName;
    }

    static class Bill {
        String billYm;
        String from;
        String to;
        boolean closed;
        List<Item> items;

        int total() {
            int sum = 0;
            for (Item item : items) {
                sum += item.amount;
            }
            return sum;
        }
    }

    static class Account {
        String msisdn;
        String encryptionItem;
        String closingDate;
        String lineType;
        float maxData;
        List<Usage> usage;
        List<Product> products;
        List<Bill> bills;
        int points;
        boolean unpaid;
        String chargeMode;
        String chargeLimit;
        Product reserved;
        String lastOrder;

        float used() {
            float sum = 0;
            for (Usage u : usage) {
                sum += u.gb;
            }
            return sum;
        }

        /** 0 normal, 1 release reserved, 2 speed limited, 3 auto charge on. */
        int status() {
            if (reserved != null) {
                return 1;
            }
            if ("02".equals(chargeMode)) {
                return 3;
            }
            return used() >= maxData ? 2 : 0;
        }

        Product product(String productId) {
            for (Product p : products) {
                if (p.productId.equals(productId)) {
                    return p;
                }
            }
            return null;
        }
    }

    private static Map<String, Account> accounts;
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        SignInServer.start();
        start(new File(args.length > 0 ? args[0] : SEED));
        System.out.println("AccountDataServer listening on 127.0.0.1:" + PORT);
    }

    public static void start() throws IOException {
        start(new File(SEED));
    }

    /** Starts the server with fresh data from the seed file; retries while the port is taken. */
    public static synchronized void start(File seed) throws IOException {
        if (server != null) {
            return;
        }
        accounts = new Gson().fromJson(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Account>>() {}.getType());
        server = SignInServer.bindLoopback(PORT);
        server.createContext("/sgw/sbplus/", AccountDataServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** For tests: marks the account of user as unpaid (true) or paid (false). */
    public static synchronized void setUnpaid(String user, boolean unpaid) {
        accounts.get(user).unpaid = unpaid;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring("/sgw/sbplus/".length());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String user = SignInServer.userOf(token);
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            SignInServer.send(exchange, 401, "text/plain", "");
            return;
        }
        String body = SignInServer.readBody(exchange);
        synchronized (AccountDataServer.class) {
            Account account = accounts.get(user);
            switch (api) {
                case "GetCustomerTrafficState":
                case "SpeedLimitReserve":
                case "SpeedLimitApply":
                case "SpeedLimitCancel":
                    SignInServer.send(exchange, 200, "application/json", traffic(api, account, body));
                    return;
                case "GetBillingInfo":
                    SignInServer.send(exchange, 200, "text/xml", billing(account, body));
                    return;
                case "GetPaymentData":
                    SignInServer.send(exchange, 200, "text/xml", account == null ? xmlStatus("3102", "")
                            : xmlStatus("0000", "<paymentStat>" + (account.unpaid ? "1" : "0") + "</paymentStat>"));
                    return;
                case "GetPoint":
                    SignInServer.send(exchange, 200, "text/xml", account == null ? xmlStatus("3102", "")
                            : xmlStatus("0000", "<usablePointTotal>" + account.points + "</usablePointTotal>"));
                    return;
                case "UsePoint":
                    SignInServer.send(exchange, 200, "text/xml", usePoint(account, body));
                    return;
                case "GetUseDataConfiguration":
                case "UpdateUseDataConfiguration":
                    SignInServer.send(exchange, 200, "text/xml", chargeSetting(api, account, body));
                    return;
                default:
                    SignInServer.send(exchange, 404, "text/plain", "");
            }
        }
    }

    private static String traffic(String api, Account account, String body) {
        if (account == null) {
            return jsonError("3102", "no data contract for this line");
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return jsonError("001", "malformed request");
        }
        if (!api.equals("GetCustomerTrafficState")) {
            if (!account.encryptionItem.equals(string(request, "encryptionItem"))
                    || !account.msisdn.equals(string(request, "msn"))) {
                return jsonError("001", "unknown line");
            }
            int status = account.status();
            if (api.equals("SpeedLimitCancel")) {
                if (status != 1) {
                    return jsonError("002", "no reservation to cancel");
                }
                account.reserved = null;
            } else {
                Product product = account.product(string(request, "productId"));
                if (product == null) {
                    return jsonError("003", "unknown product");
                }
                if (api.equals("SpeedLimitReserve")) {
                    if (status != 0) {
                        return jsonError("002", "reservation not possible in status " + status);
                    }
                    account.reserved = product;
                } else {
                    if (status != 2) {
                        return jsonError("002", "not speed limited");
                    }
                    account.maxData += Float.parseFloat(product.amount);
                    account.lastOrder = product.threshoNm;
                }
            }
        }
        float used = account.used();
        JsonObject line = new JsonObject();
        line.addProperty("status", String.valueOf(account.status()));
        line.addProperty("useData", String.format(Locale.US, "%.2f", used));
        line.addProperty("maxData", String.format(Locale.US, "%.2f", account.maxData));
        line.addProperty("usePercent", String.valueOf(Math.min(100, Math.round(used * 100 / account.maxData))));
        line.addProperty("reservePercent", String.valueOf(account.reserved == null ? 0
                : Math.round(Float.parseFloat(account.reserved.amount) * 100 / account.maxData)));
        line.addProperty("orderThreshoNm", account.reserved != null ? account.reserved.threshoNm
                : account.lastOrder != null ? account.lastOrder : "");
        line.addProperty("encryptionItem", account.encryptionItem);
        line.addProperty("msn", account.msisdn);
        line.addProperty("modelName", "x|" + account.closingDate + "|" + account.lineType);
        line.addProperty("userName", "0");
        JsonArray products = new JsonArray();
        for (Product p : account.products) {
            JsonObject product = new JsonObject();
            product.addProperty("productId", p.productId);
            product.addProperty("amount", p.amount);
            product.addProperty("threshoNm", p.threshoNm);
            product.addProperty("dispOrder", String.valueOf(p.dispOrder));
            products.add(product);
        }
        line.add("productList", products);
        JsonArray list = new JsonArray();
        list.add(line);
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", "0");
        reply.add("customerTrafficList", list);
        return reply.toString();
    }

    private static String billing(Account account, String body) {
        if (account == null) {
            return xmlStatus("3102", "");
        }
        StringBuilder xml = new StringBuilder("<msisdn>").append(account.msisdn).append("</msisdn>");
        if ("1".equals(tag(body, "beforePriceInfoRequestFlg"))) {
            xml.append("<beforePriceInfoData>");
            for (Bill bill : account.bills) {
                if (!bill.closed) {
                    xml.append("<beforePriceInfo>").append(billSummary(bill)).append("</beforePriceInfo>");
                    for (Item item : bill.items) {
                        xml.append("<detailInfo><billYm>").append(bill.billYm).append("</billYm><priceItemId>")
                                .append(item.id).append("</priceItemId><uchiwake>").append(escape(item.name))
                                .append("</uchiwake><price>").append(item.amount).append("</price><groupingId>")
                                .append(item.groupId).append("</groupingId><groupingName>")
                                .append(escape(item.groupName)).append("</groupingName></detailInfo>");
                    }
                }
            }
            xml.append("</beforePriceInfoData>");
        }
        if ("1".equals(tag(body, "afterPriceInfoRequestFlg"))) {
            xml.append("<afterPriceInfoData>");
            for (Bill bill : account.bills) {
                if (bill.closed) {
                    xml.append("<keyInfo><billYm>").append(bill.billYm).append("</billYm></keyInfo>");
                    for (Item item : bill.items) {
                        xml.append("<billItem><seqNm>").append(item.seqNm).append("</seqNm><pricePlanId>")
                                .append(item.id).append("</pricePlanId><priceNm>").append(escape(item.name))
                                .append("</priceNm><itemAmt>").append(item.amount).append("</itemAmt><groupingId>")
                                .append(item.groupId).append("</groupingId><groupingName>")
                                .append(escape(item.groupName)).append("</groupingName></billItem>");
                    }
                }
            }
            xml.append("</afterPriceInfoData>");
        }
        if ("1".equals(tag(body, "summaryInfoRequestFlg"))) {
            xml.append("<summaryInfoData>");
            for (Bill bill : account.bills) {
                String name = bill.closed ? "afterPriceInfo" : "beforePriceInfo";
                xml.append('<').append(name).append('>').append(billSummary(bill)).append("</").append(name).append('>');
            }
            xml.append("</summaryInfoData>");
        }
        return xmlStatus("0000", xml.toString());
    }

    private static String billSummary(Bill bill) {
        return "<billYm>" + bill.billYm + "</billYm><billPeriodFrom>" + bill.from + "</billPeriodFrom><billPeriodTo>"
                + bill.to + "</billPeriodTo><demandTotal>" + bill.total() + "</demandTotal>";
    }

    private static String usePoint(Account account, String body) {
        if (account == null) {
            return xmlStatus("3102", "");
        }
        String value = tag(body, "usePoint");
        if (value == null || !value.matches("[0-9]{1,9}") || Integer.parseInt(value) <= 0) {
            return xmlStatus("4001", "");
        }
        int use = Integer.parseInt(value);
        if (use > account.points) {
            return xmlStatus("4302", "");
        }
        account.points -= use;
        return xmlStatus("0000", "<usablePointTotal>" + account.points + "</usablePointTotal>");
    }

    private static String chargeSetting(String api, Account account, String body) {
        if (account == null) {
            return xmlStatus("3102", "");
        }
        if (!"PCC000103".equals(tag(body, "pccCde"))) {
            return xmlStatus("4001", "");
        }
        if (api.equals("UpdateUseDataConfiguration")) {
            String prdId = tag(body, "prdId");
            String limit = "02".equals(tag(body, "attributeKey")) ? tag(body, "attributeValue") : null;
            if ("01".equals(prdId) && limit == null) {
                account.chargeMode = prdId;
                account.chargeLimit = null;
            } else if ("02".equals(prdId) && limit != null && limit.matches("LL|0[1-9]|10")) {
                account.chargeMode = prdId;
                account.chargeLimit = limit;
            } else {
                return xmlStatus("4001", "");
            }
            return xmlStatus("0000", "");
        }
        String attribute = account.chargeLimit == null ? "" : "<productAttrInfo><attributeKey>02</attributeKey><attributeValue>"
                + account.chargeLimit + "</attributeValue></productAttrInfo>";
        return xmlStatus("0000", "<productInfo><prdId>" + account.chargeMode + "</prdId>" + attribute + "</productInfo>");
    }

    private static String jsonError(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", "1");
        reply.addProperty("errorCode", code);
        reply.addProperty("errorMsg", message);
        return reply.toString();
    }

    private static String xmlStatus(String statusCode, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><resultStatus>"
                + ("0000".equals(statusCode) ? "OK" : "NG") + "</resultStatus><statusCode>" + statusCode
                + "</statusCode>" + content + "</response>";
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    /** The text of the first element called name in an XML request body, or null. */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
