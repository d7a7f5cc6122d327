// Stand-in for the clinic's server, which cannot be had: a small working replacement of the app's
// backend on 127.0.0.1 (JDK HTTP server + Gson). This file holds the endpoint table (method + path
// pattern → handler), the dispatch (bearer check, JSON answers, one log line per request), start/stop
// and the test API. See stubs/server/README.md.
package ru.jalnezo.clinicserver;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ClinicServer {
    public static final int DEFAULT_PORT = 18080;

    interface Handler { Object handle(Call c) throws Exception; }

    private record Route(String method, String template, Pattern pattern, List<String> names, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService pool;
    final State state;

    private ClinicServer(int port) throws IOException {
        state = new State(Seed.load());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        state.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        table(new AuthApi(state), new ClinicApi(state), new RecordApi(state), new ActionApi(state), new ProfileApi(state), new CommsApi(state));
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "clinic-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
    }

    /** Every endpoint, in match order (literal paths before placeholders that could swallow them). */
    private void table(AuthApi auth, ClinicApi clinic, RecordApi rec, ActionApi act, ProfileApi prof, CommsApi comms) {
        // §1 accounts, phone codes, clinic authorization
        post("token", auth::token);
        get("api/values", auth::values);
        post("api/Mobile/PhoneConfirmationSec", auth::phoneConfirmation);
        post("api/Mobile/CodeConfirmation", auth::codeConfirmation);
        post("api/Mobile/ForgotPasswordSec", auth::forgotPassword);
        post("api/Mobile/ConfirmForgotPassword", auth::confirmForgotPassword);
        post("api/Mobile/DeleteUser", auth::deleteUser);
        post("api/Mobile/ConfirmDeleteUser", auth::confirmDeleteUser);
        post("api/Mobile/SignDocumentSec", auth::signDocument);
        post("api/Mobile/SignDocumentConfirmation", auth::signDocumentConfirmation);
        post("api/printForm/PersonalAgreement", auth::personalAgreement);
        post("api/auth/Registration", auth::registration);
        post("api/auth/CurrentRegistration", auth::currentRegistration);
        post("api/auth/CheckAuthorization", auth::checkAuthorization);
        // §2 clinic, branches, options
        post("api/Mobile/GetMobileAppData", clinic::mobileAppData);
        post("api/clinics/All", clinic::clinics);
        post("api/clinics/{id}", clinic::clinics);
        post("api/branches/All", clinic::branches);
        post("api/branches/{id}", clinic::branches);
        post("api/system/GetOptions", clinic::options);
        // §3 doctors (specialties), workers, services
        post("api/workers/List", clinic::workers);
        post("api/workers/ForServices", clinic::workersForServices);
        get("api/doctors/{MEDORG_ID}/branch/{BRA_ID}/{RECEPTION_KIND}", clinic::doctors);
        get("api/doctors/{MEDORG_ID}/{DOCT_ID}/branches/{RECEPTION_KIND}", clinic::doctorBranches);
        get("api/doctors/{MEDORG_ID}/{RECEPTION_KIND}", clinic::doctors);
        get("api/Web/allService/{MEDORG_ID}/{DOCT_ID}", clinic::services);
        get("api/workers/{MEDORG_ID}/info/{WORK_ID}", clinic::workerInfo);
        get("api/workers/{MEDORG_ID}/{BRA_ID}/{DOCT_ID}/{RECEPTION_KIND}", clinic::doctorWorkers);
        // §4 schedule
        get("api/schedule/FreeDays/{MEDORG_ID}/{BRA_ID}/{DOCT_ID}/{WORK_ID}/{RECEPTION_KIND}", clinic::freeDays);
        post("api/schedule/Times", clinic::times);
        // §5 reception records, §6 orders and payment
        post("api/reception/PrepareInternetEntryBasket", rec::prepareBasket);
        post("api/Web/createRecordMobile", rec::createRecord);
        get("api/Web/confirmationMobile/{MEDORG_ID}/{IDR}", rec::confirmRecord);
        post("api/reception/CancelRecord", rec::cancelRecord);
        post("api/reception/SetReview", rec::setReview);
        post("api/reception/SignReceptionDocument", rec::signReceptionDocument);
        post("api/reception/GetUserRecords", rec::userRecords);
        post("api/reception/GetUserRecord", rec::userRecord);
        post("api/notification/onCreateRecordFromMessage", rec::statistics);
        post("api/reception/CreateOrder", rec::createOrder);
        post("api/Web/CreateOrder", rec::createWebOrder);
        get("payment/{ORDER}", rec::paymentPage);
        get("payment/{ORDER}/success", rec::paymentDone);
        get("conference/{GUID}", rec::conference);
        // §7 / §15 actions, §12 tax certificates, §13 files
        post("api/action/CheckActionsForMobile", act::checkActions);
        post("api/action/CheckActionForMobile", act::checkActions);
        post("api/action/CheckActions", act::checkActions);
        post("api/action/Check", act::checkAction);
        post("api/action/Create", act::createAction);
        post("api/taxation/GetTaxation", act::taxation);
        post("api/reception/GetTransferData", act::transferData);
        post("api/reception/DeleteTransferData", act::deleteTransferData);
        // §14 profile
        post("api/ClientProfile/ClientCardInfo", prof::clientCard);
        post("api/ClientProfile/SendIdentityData", prof::identityData);
        post("api/printForm/PersonContract", prof::personContract);
        post("api/ClientProfile/SignPersonDogovor", prof::signContract);
        post("api/ClientProfile/GetDMSPolicies", prof::dmsPolicies);
        post("api/ClientProfile/SendEmail", prof::sendEmail);
        post("api/ClientProfile/ConfirmEmail", prof::confirmEmail);
        // §8 messages
        post("api/notification/GetMessages", comms::messages);
        post("api/notification/GetMessage", comms::message);
        post("api/notification/MarkAsReaded", comms::markMessage);
        post("api/notification/Remove", comms::removeMessage);
        post("api/notification/RegisterDevice", comms::registerDevice);
        // §9 tickets
        get("api/feedback/Categories/{MEDORG_ID}", comms::categories);
        post("api/feedback/CreateProblem", comms::createProblem);
        post("api/feedback/Problems", comms::problems);
        post("api/feedback/ProblemInfo", comms::problem);
        post("api/feedback/AddMessageToProblem", comms::addProblemMessage);
        post("api/feedback/MarkMessageAsReaded", comms::markProblemMessage);
        post("api/feedback/GetMessage", comms::problemMessage);
        // §10 promotions, §11 FAQ
        post("api/promotion/GetAll", comms::promotions);
        post("api/promotion/GetOne", comms::promotion);
        post("api/promotion/GetContentItem", comms::promotionItem);
        post("api/promotion/onShow", comms::promotionEvent);
        post("api/promotion/onGoRecord", comms::promotionEvent);
        post("api/promotion/onCreateRecordFromPromotion", comms::promotionEvent);
        get("api/faq/{MEDORG_ID}", comms::faq);
        // pages the app's settings link to (privacy policy, payment rules)
        state.seed.pages.forEach((path, title) -> get(path, c -> clinic.page(title)));
    }

    private void get(String template, Handler h) { add("GET", template, h); }

    private void post(String template, Handler h) { add("POST", template, h); }

    private void add(String method, String template, Handler h) {
        List<String> names = new ArrayList<>();
        StringBuilder re = new StringBuilder();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
        int last = 0;
        while (m.find()) {
            re.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        re.append(Pattern.quote(template.substring(last)));
        routes.add(new Route(method, template, Pattern.compile(re + "/?", Pattern.CASE_INSENSITIVE), names, h));
    }

    // ---------------- dispatch ----------------

    private void dispatch(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/").replaceFirst("^/", "");
        Reply reply;
        try {
            reply = answer(ex, method, path);
        } catch (ApiError e) {
            reply = Reply.json(e.status, e.body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Json.map("message", "Внутренняя ошибка сервера: " + e));
        }
        System.out.println("[http] " + method + " " + ex.getRequestURI() + " " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.bytes); }
    }

    private Reply answer(HttpExchange ex, String method, String path) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(method)) continue;
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < r.names.size(); i++) params.put(r.names.get(i), m.group(i + 1));
            Call call = new Call(ex, params);
            synchronized (state) {
                // a token that is sent must be one we issued; none, empty or "null" passes (legacy HttpHelper)
                if (call.bearer != null && !r.template.equals("token") && !state.tokenValid(call.bearer))
                    throw new ApiError(401, "Токен недействителен, войдите заново");
                Object result = r.handler.handle(call);
                return result instanceof Reply reply ? reply : Reply.json(200, result);
            }
        }
        if (pathKnown) throw new ApiError(405, "Метод " + method + " не поддерживается для /" + path);
        throw new ApiError(404, "Нет такого адреса: /" + path);
    }

    // ---------------- start / stop ----------------

    public static ClinicServer start(int port) throws IOException {
        ClinicServer s = new ClinicServer(port);
        s.http.start();
        System.out.println("[server] clinic server stand-in on " + s.baseUrl() + " (clinic " + s.state.seed.clinic.name + ")");
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        System.out.println("[server] stopped");
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return state.baseUrl; }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    // ---------------- test API: read the state, and the one outside event (a payment) ----------------

    /** The last SMS code sent to this phone (any format of the number), or null. */
    public String lastSmsCode(String phone) {
        synchronized (state) { return state.lastCode.get(Json.phoneKey(phone)); }
    }

    public boolean hasAccount(String phone) {
        synchronized (state) { return state.accounts.containsKey(Json.phoneKey(phone)); }
    }

    /** Barcodes of the patients the clinic has confirmed for this phone, in order. */
    public List<String> barcodes(String phone) {
        synchronized (state) {
            return state.patients.values().stream().filter(p -> p.phone.equals(Json.phoneKey(phone))).map(p -> p.barcode).toList();
        }
    }

    /** The patient's reception records as the app receives them (ReceptionRecord keys). */
    public List<Map<String, Object>> records(String barcode) {
        synchronized (state) {
            return copy(state.records.values().stream().filter(r -> r.barcode.equals(barcode)).map(state::recordView).toList());
        }
    }

    /** The order number of a record's order, or null when none was created. */
    public Integer orderNumber(String recordGuid) {
        synchronized (state) {
            State.Record r = state.records.get(recordGuid);
            return r == null || r.order == null ? null : r.order.number;
        }
    }

    /** The payment system reports the order paid: the order and its record become paid. */
    public boolean markOrderPaid(int orderNumber) {
        synchronized (state) { return RecordApi.pay(state, orderNumber); }
    }

    /** The insurer issues a DMS policy to the patient: GetDMSPolicies lists it from now on. */
    public boolean addDmsPolicy(String barcode, Map<String, Object> policy) {
        synchronized (state) {
            State.Patient p = state.patients.get(barcode);
            return p != null && p.dmsPolicies.add(new LinkedHashMap<>(policy));
        }
    }

    /** The clinic changes one of its mobile app settings: GetOptions sends the new value from now on. */
    public void setOption(String name, String value) {
        synchronized (state) { state.seed.options.put(name, value); }
    }

    /** The clinic moves a visit to another start (one cell of the same length); false for an unknown GUID. */
    public boolean moveRecord(String recordGuid, java.time.LocalDateTime start) {
        synchronized (state) {
            State.Record r = state.records.get(recordGuid);
            if (r == null || r.cells.isEmpty()) return false;
            long minutes = java.time.Duration.between(java.time.LocalTime.parse(r.cells.get(0)[0]),
                    java.time.LocalTime.parse(r.cells.get(r.cells.size() - 1)[1])).toMinutes();
            r.date = start.toLocalDate();
            r.cells.clear();
            r.cells.add(new String[]{start.toLocalTime().withSecond(0).withNano(0).toString(),
                    start.toLocalTime().plusMinutes(minutes).withSecond(0).withNano(0).toString()});
            return true;
        }
    }

    /** Messages to this barcode: {id, title, message, readed, ...} as GetMessages sends them. */
    public List<Map<String, Object>> messages(String barcode) {
        synchronized (state) {
            return copy(state.messages.stream().filter(m -> m.barcode.equals(barcode) && !m.removed).map(CommsApi::messageView).toList());
        }
    }

    /** Support tickets of this barcode as ProblemInfo. */
    public List<Map<String, Object>> tickets(String barcode) {
        synchronized (state) {
            state.answerTickets();
            return copy(state.tickets.values().stream().filter(t -> t.barcode.equals(barcode)).map(CommsApi::ticketView).toList());
        }
    }

    /** The Data string of a finished action, or null while it runs (or for an unknown GUID). */
    public String actionData(String guid) {
        synchronized (state) {
            State.Action a = state.actions.get(guid);
            return a == null ? null : a.data;
        }
    }

    /** Names of the documents currently held for this barcode (fetchable through GetTransferData). */
    public List<String> documents(String barcode) {
        synchronized (state) {
            return state.docs.values().stream().filter(d -> d.barcode.equals(barcode)).map(d -> d.name).toList();
        }
    }

    /** Statistics calls received (promotion shows, records from promotions/messages), in order. */
    public List<String> events() {
        synchronized (state) { return List.copyOf(state.events); }
    }

    private static List<Map<String, Object>> copy(List<Map<String, Object>> list) {
        return Json.GSON.fromJson(Json.GSON.toJson(list), new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
