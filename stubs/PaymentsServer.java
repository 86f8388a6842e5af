// Stand-in for the payments server (android/* paths) that SadadActivity and LoginActivity talk to.
// The real server bills the account and commands the operators' systems; this one only holds one
// account's balance in memory, charges it and refuses what it cannot pay, so the app can run.
// Start: java stubs/PaymentsServer.java PORT USER PASSWORD   (listens on 127.0.0.1 only)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PaymentsServer {
    // the lists it holds, each row's values in the order of the key list before it
    static final String[] MOBILE_UNIT_KEYS = {"mobile_id", "mobile_unit", "mobile_price", "mobile_price1"};
    static final String[][] MOBILE_UNITS = {{"1", "100 وحدة", "116", "118"}, {"2", "250 وحدة", "290", "295"}, {"3", "500 وحدة", "580", "590"}};
    static final String[] MTN_UNIT_KEYS = {"mtn_id", "mtn_unit", "mtn_price", "mtn_price1"};
    static final String[][] MTN_UNITS = {{"1", "100 وحدة", "120", "122"}, {"2", "300 وحدة", "360", "366"}};
    static final String[] WHY_UNIT_KEYS = {"why_id", "why_unit", "why_price", "why_price1"};
    static final String[][] WHY_UNITS = {{"1", "100 وحدة", "115", "117"}, {"2", "200 وحدة", "230", "234"}};
    static final String[] SABA_UNIT_KEYS = {"saba_id", "saba_unit", "saba_price"};
    static final String[][] SABA_UNITS = {{"1", "100 وحدة", "118"}, {"2", "400 وحدة", "472"}};
    static final String[] ADSL_KEYS = {"id", "unit_name", "unit_price"};
    static final String[][] ADSL_UNITS = {{"1", "1 ميجا", "2500"}, {"2", "2 ميجا", "4500"}};
    static final String[] MOBILE_OFFER_KEYS = {"id", "baga_arname", "baga_price", "baga_key"};
    static final String[][] MOBILE_OFFERS = {{"1", "باقة مزايا الشهرية", "1500", "3001"}, {"2", "باقة فورجي الاسبوعية", "800", "3002"}};
    static final String[] MTN_OFFER_KEYS = {"id", "offer_name", "parent_id", "offer_price"};
    static final String[][] MTN_OFFERS = {{"10", "باقات الانترنت", "0", "0"}, {"11", "نت 1 جيجا", "10", "1000"},
            {"12", "نت 3 جيجا", "10", "2500"}, {"20", "باقات المكالمات", "0", "0"}, {"21", "مكالمات 100 دقيقة", "20", "700"}};
    static final String[] SABA_OFFER_KEYS = {"id", "offer_name", "offer_price"};
    static final String[][] SABA_OFFERS = {{"1", "باقة سبافون اليومية", "200"}, {"2", "باقة سبافون الشهرية", "2000"}};
    // names of the numbers it knows (android/test)
    static final Map<String, String> NAMES = new HashMap<>(Map.of("771234567", "محمد علي", "733333333", "صالح احمد"));
    // numbers that have a loan not yet paid back: no new loan for them (android/checkSolfa)
    static final Set<String> LOANS = new HashSet<>(Arrays.asList("779999999"));

    final String user;
    final String password;
    BigDecimal balance = new BigDecimal("10000");
    // the subscribed offers of each Yemen Mobile number: baga_key -> {start, end} as yyyyMMddHHmmss
    final Map<String, Map<String, String[]>> subscribed = new HashMap<>();

    PaymentsServer(String user, String password) {
        this.user = user;
        this.password = password;
        Map<String, String[]> offers = new LinkedHashMap<>();
        offers.put("3001", new String[]{"20240101000000", "20240131235959"});
        subscribed.put("771234567", offers);
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("payments stand-in on 127.0.0.1:" + args[0]);
    }

    // starts it on 127.0.0.1:port (0 for a free port); stop with server.stop(0)
    public static HttpServer start(int port, String user, String password) throws Exception {
        PaymentsServer payments = new PaymentsServer(user, password);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/android/", payments::handle);
        server.start();
        return server;
    }

    synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = parse(query);
        p.putAll(parse(body));
        String path = exchange.getRequestURI().getPath().substring("/android/".length());
        Map<String, Object> answer = answer(path, p);
        byte[] out = (answer == null ? "not found" : json(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    Map<String, Object> answer(String path, Map<String, String> p) {
        String mobile = p.getOrDefault("mobile", p.getOrDefault("tel", ""));
        switch (path) {
            case "login":
                if (!user.equals(p.get("username")) || !password.equals(p.get("password"))) {
                    return refuse("اسم المستخدم او كلمة المرور غير صحيحة");
                }
                Map<String, Object> login = ok("1");
                login.put("token", UUID.randomUUID().toString());
                login.put("client_id", "1");
                login.put("balance", balance.toPlainString());
                return login;
            case "getBalance":
                return ok(balance.toPlainString());
            case "test":
                String number = p.getOrDefault("baseUrl", "");
                Map<String, Object> name = ok("1");
                name.put("Name", NAMES.getOrDefault(number, "رقم غير معروف!"));
                return name;
            case "getMobileUnits": return list(MOBILE_UNIT_KEYS, MOBILE_UNITS);
            case "getMtnUnits": return list(MTN_UNIT_KEYS, MTN_UNITS);
            case "getWhyUnits": return list(WHY_UNIT_KEYS, WHY_UNITS);
            case "getSabaUnits": return list(SABA_UNIT_KEYS, SABA_UNITS);
            case "getAdslwLiner": return list(ADSL_KEYS, ADSL_UNITS);
            case "getMobileOffers": return list(MOBILE_OFFER_KEYS, MOBILE_OFFERS);
            case "getMtnOffers": return list(MTN_OFFER_KEYS, MTN_OFFERS);
            case "getSabaOffers": return list(SABA_OFFER_KEYS, SABA_OFFERS);
            case "queryBalance": {
                if (!mobile.matches("\\d+")) {
                    return refuse("رقم الهاتف غير صحيح");
                }
                Map<String, Object> status = list(MOBILE_OFFER_KEYS, MOBILE_OFFERS);
                status.put("success", "الرقم " + mobile + " فعال - دفع مسبق");
                status.put("typepaid", "prepaid");
                List<Object> offers = new ArrayList<>();
                for (Map.Entry<String, String[]> e : subscribed.getOrDefault(mobile, Map.of()).entrySet()) {
                    Map<String, Object> offer = new LinkedHashMap<>();
                    offer.put("offerId", e.getKey());
                    offer.put("offerName", row(MOBILE_OFFERS, 3, e.getKey())[1]);
                    offer.put("offerStartDate", e.getValue()[0]);
                    offer.put("offerEndDate", e.getValue()[1]);
                    offers.add(offer);
                }
                status.put("offers", offers);
                return status;
            }
            case "billBalance":
                return pay(mobile, p.get("amount"), "تم تسديد رصيد الرقم " + mobile);
            case "post":
                String kind = "4".equals(p.get("numtype")) ? "الهاتف الثابت" : "5".equals(p.get("numtype")) ? "الانترنت الارضي" : null;
                if (kind == null || !mobile.matches("\\d+")) {
                    return refuse("رقم الهاتف او نوعه غير صحيح");
                }
                if ("query".equals(p.get("action"))) {
                    return ok("خط " + kind + " " + mobile + ": فعال");
                }
                if ("bill".equals(p.get("action"))) {
                    return pay(mobile, p.get("amount"), "تم تسديد " + kind + " للرقم " + mobile);
                }
                return refuse("العملية غير معروفة");
            case "addEditOp": {
                String amount = p.get("anothersum");
                if (p.containsKey("unit_id")) {
                    String[] unit = unit(p.getOrDefault("metag", ""), p.getOrDefault("secmetag", ""), p.get("unit_id"));
                    if (unit == null) {
                        return refuse("الفئة غير موجودة");
                    }
                    amount = unit[1];
                }
                return pay(mobile, amount, "تمت العملية للرقم " + mobile);
            }
            case "paidOffer":
                if (row(MOBILE_OFFERS, 3, p.get("offer_key")) == null) {
                    return refuse("الباقة غير موجودة");
                }
                return pay(mobile, p.get("amount"), "تم تسديد الباقة للرقم " + mobile);
            case "actionBaga": {
                String key = p.get("bagakey");
                String[] offer = row(MOBILE_OFFERS, 3, key);
                if (offer == null) {
                    return refuse("الباقة غير موجودة");
                }
                Map<String, String[]> offers = subscribed.computeIfAbsent(mobile, k -> new LinkedHashMap<>());
                String action = p.getOrDefault("action", "");
                if (action.equals("Remove")) {
                    if (offers.remove(key) == null) {
                        return refuse("الرقم غير مشترك في الباقة");
                    }
                    Map<String, Object> removed = ok("تم الغاء " + offer[1]);
                    removed.put("userbalance", balance.toPlainString());
                    return removed;
                }
                if (!action.equals("New") && !(action.equals("Renew") && offers.containsKey(key))) {
                    return refuse("لا يمكن تنفيذ العملية");
                }
                Map<String, Object> paid = pay(mobile, offer[2], (action.equals("New") ? "تم تفعيل " : "تم تجديد ") + offer[1]);
                if (paid.get("error").equals("")) {
                    java.text.SimpleDateFormat stamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                    String now = stamp.format(new java.util.Date());
                    String end = stamp.format(new java.util.Date(System.currentTimeMillis() + 30L * 86400000L));
                    offers.put(key, new String[]{offers.containsKey(key) ? offers.get(key)[0] : now, end});
                }
                return paid;
            }
            case "checkSolfa": {
                if (!mobile.matches("\\d+")) {
                    return refuse("رقم الهاتف غير صحيح");
                }
                // a loan is allowed to a Yemen Mobile number that has no loan to pay back
                Map<String, Object> solfa = ok("1");
                solfa.put("solfa", mobile.startsWith("77") && !LOANS.contains(mobile) ? "2" : "1");
                return solfa;
            }
            default:
                return null;
        }
    }

    // takes amount from the balance, or refuses
    Map<String, Object> pay(String mobile, String amount, String done) {
        if (!mobile.matches("\\d+")) {
            return refuse("رقم الهاتف غير صحيح");
        }
        BigDecimal sum;
        try {
            sum = new BigDecimal(amount);
        } catch (Exception e) {
            return refuse("المبلغ غير صحيح");
        }
        if (sum.signum() <= 0) {
            return refuse("المبلغ غير صحيح");
        }
        if (sum.compareTo(balance) > 0) {
            return refuse("رصيدك غير كاف");
        }
        balance = balance.subtract(sum).stripTrailingZeros();
        Map<String, Object> paid = ok(done);
        paid.put("userbalance", balance.toPlainString());
        paid.put("isinsert", "1");
        return paid;
    }

    // the unit or offer of the operator (metag) and kind (secmetag) with that id: {id, price}
    String[] unit(String metag, String secmetag, String id) {
        String[][] rows;
        int price;
        if (metag.equals("yem") && secmetag.equals("fore")) { rows = MOBILE_UNITS; price = 2; }
        else if (metag.equals("mtn") && secmetag.equals("fore")) { rows = MTN_UNITS; price = 2; }
        else if (metag.equals("why") && secmetag.equals("fore")) { rows = WHY_UNITS; price = 2; }
        else if (metag.equals("saba") && secmetag.equals("fore")) { rows = SABA_UNITS; price = 2; }
        else if (metag.equals("adsl")) { rows = ADSL_UNITS; price = 2; }
        else if (metag.equals("mtn") && secmetag.equals("offer")) { rows = MTN_OFFERS; price = 3; }
        else if (metag.equals("saba") && secmetag.equals("offer")) { rows = SABA_OFFERS; price = 2; }
        else return null;
        String[] row = row(rows, 0, id);
        return row == null ? null : new String[]{row[0], row[price]};
    }

    static String[] row(String[][] rows, int column, String value) {
        for (String[] row : rows) {
            if (row[column].equals(value)) {
                return row;
            }
        }
        return null;
    }

    static Map<String, Object> ok(String success) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", success);
        answer.put("error", "");
        return answer;
    }

    static Map<String, Object> refuse(String error) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", "");
        answer.put("error", error);
        return answer;
    }

    static Map<String, Object> list(String[] keys, String[][] rows) {
        List<Object> data = new ArrayList<>();
        for (String[] row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++) {
                item.put(keys[i], row[i]);
            }
            data.add(item);
        }
        Map<String, Object> answer = ok("1");
        answer.put("data", data);
        return answer;
    }

    static Map<String, String> parse(String form) {
        Map<String, String> p = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(":").append(json(e.getValue()));
            }
            return sb.append("}").toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<Object>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(item));
            }
            return sb.append("]").toString();
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
