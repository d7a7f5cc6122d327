// Stand-in for the clinic's server, which cannot be had: its whole in-memory state (accounts, tokens,
// SMS codes, patients, clinic-authorization requests, reception records, orders, messages, tickets,
// actions, documents) and the rules every handler shares (free time cells, record views, notices).
// Handlers run one at a time (ClinicServer locks this object), so nothing here is synchronized.
package ru.jalnezo.clinicserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

final class State {
    final Seed seed;

    final Map<String, Account> accounts = new HashMap<>();          // phone key → account
    final Map<String, Token> tokens = new HashMap<>();              // bearer token → owner
    final Map<String, SmsCode> codes = new HashMap<>();             // phone key + "|" + purpose → code
    final Map<String, String> lastCode = new HashMap<>();           // phone key → last code sent
    final Map<String, String> signCodes = new HashMap<>();          // phone key → confirmed signing code
    final Map<String, Patient> patients = new LinkedHashMap<>();    // barcode → patient
    final Map<String, Registration> registrations = new LinkedHashMap<>();
    final Map<String, Record> records = new LinkedHashMap<>();      // record GUID → record
    final Map<Integer, Order> orders = new LinkedHashMap<>();       // order number → order
    final List<Message> messages = new ArrayList<>();
    final Map<Long, Ticket> tickets = new LinkedHashMap<>();
    final Map<String, Action> actions = new LinkedHashMap<>();
    final Map<String, Doc> docs = new LinkedHashMap<>();            // document GUID → file
    final Map<String, String> devices = new HashMap<>();            // barcode → push token
    final List<String> events = new ArrayList<>();                  // statistics calls, in order

    private int nextBarcode = 100001, nextIdr = 5001, nextOrder = 70001, nextMessage = 1, nextTicketMessage = 1;
    private long nextTicket = 301;

    final String logo, card;
    final Map<Integer, String> banners = new HashMap<>();

    State(Seed seed) {
        this.seed = seed;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        logo = Media.pngBase64(256, 256, 0x2E7D32, 0x81C784);
        card = Media.pngBase64(640, 400, 0x1B5E20, 0x4CAF50);
        int[][] colors = {{0x00838F, 0x80DEEA}, {0xAD1457, 0xF48FB1}, {0x6A1B9A, 0xCE93D8}};
        for (int i = 0; i < seed.promotions.size(); i++)
            banners.put(seed.promotions.get(i).id, Media.pngBase64(720, 320, colors[i % 3][0], colors[i % 3][1]));
    }

    // ---------------- entities ----------------

    static final class Account { String phone, password; }

    static final class Token { String token, phone; long expires; }

    static final class SmsCode { String code; long expires; }

    static final class Patient {
        String barcode, phone, surname, name, patronymic, birthdate, gender;
        int medorgId, branchId;
        boolean contractSigned;
        Map<String, Object> identityDocument;
        String iian, email, pendingEmail;
        int bonusPoints;
        final List<Map<String, Object>> dmsPolicies = new ArrayList<>();
        final List<String> contractDocs = new ArrayList<>();

        String fio() { return Json.fio(surname, name, patronymic); }
    }

    static final class Registration {
        String guid, phone, surname, name, patronymic, birthdate, gender;
        int clinicId, branchId, patientId, checks;
        long created;
        String barcode, message;
        boolean finished, success, delivered;
    }

    static final class Record {
        int idr, medorgId, branchId, workerId, doctorId, state = 1;
        String guid, barcode, phone;
        LocalDate date;
        final List<String[]> cells = new ArrayList<>();             // {start, end}, ascending
        boolean remote, confirmed, cancelling, paid, fromClinic;
        long confirmedAt;
        final List<Map<String, Object>> services = new ArrayList<>(); // ServiceContextRow
        double sum, sumDiscount;
        Double paySum;
        Map<String, Object> review;
        Order order;
        Integer docId;
        String protocol;
        final List<String> signedDocs = new ArrayList<>();
        final List<String> medicalDocs = new ArrayList<>();
    }

    static final class Order {
        int number;
        String date, recordGuid, document;
        double sum;
        boolean paid;
        String paymentUrl;
    }

    static final class Message {
        int id, type, objectType;
        String barcode, title, text, created, expiry, objectId, image;
        boolean readed, allowRecord, removed;
    }

    static final class Ticket {
        long id;
        int medorgId, categoryId;
        String barcode, topic, created, stateName = "Зарегистрировано";
        final List<TicketMessage> messages = new ArrayList<>();
    }

    static final class TicketMessage {
        long messageId;
        int contentType, source;                                     // source: 1 clinic, 2 patient
        String message, dateTime, image;
        boolean readed, answered;
        long time;
    }

    static final class Action {
        String guid, barcode, phone, date, refGuid;
        int medorgId, requestType, responseType, polls;
        long created;
        Supplier<Object> work;                                       // runs once, when the job is done
        String data;                                                 // its result as a JSON string
    }

    static final class Doc {
        String guid, barcode, name, fileName, hash;
        byte[] bytes;
    }

    // ---------------- accounts, tokens, SMS codes ----------------

    String sendCode(String phone, String purpose) {
        String key = Json.phoneKey(phone);
        SmsCode c = new SmsCode();
        c.code = Json.digits(4);
        c.expires = System.currentTimeMillis() + 10 * 60_000;
        codes.put(key + "|" + purpose, c);
        lastCode.put(key, c.code);
        System.out.println("[sms] +" + key + " code " + c.code + " (" + purpose + ")");
        return c.code;
    }

    /** True and forgets the code when it is the one sent for this phone and purpose. */
    boolean takeCode(String phone, String purpose, String code) {
        String key = Json.phoneKey(phone) + "|" + purpose;
        SmsCode c = codes.get(key);
        if (c == null || code == null || c.expires < System.currentTimeMillis() || !c.code.equals(code.trim())) return false;
        codes.remove(key);
        return true;
    }

    Token issueToken(String phone) {
        Token t = new Token();
        t.token = Json.md5Hex(Json.guid() + phone) + Json.md5Hex(Json.guid());
        t.phone = Json.phoneKey(phone);
        t.expires = System.currentTimeMillis() + seed.tokenLifetimeSeconds * 1000;
        tokens.put(t.token, t);
        return t;
    }

    boolean tokenValid(String token) {
        Token t = tokens.get(token);
        return t != null && t.expires > System.currentTimeMillis() && accounts.containsKey(t.phone);
    }

    // ---------------- patients ----------------

    String newBarcode() { return String.valueOf(nextBarcode++); }

    /** The patient a call names by barcode; its phone must be the account's. */
    Patient patient(Call c) {
        String barcode = c.barcode();
        if (barcode == null || barcode.isBlank()) throw new ApiError(400, "Не указан номер карты пациента");
        return patient(barcode.trim(), c.phone());
    }

    Patient patient(String barcode, String phone) {
        Patient p = patients.get(barcode);
        if (p == null) throw new ApiError(404, "Пациент с картой " + barcode + " не найден");
        if (phone != null && !phone.isBlank() && !Json.phoneKey(phone).equals(p.phone))
            throw new ApiError(403, "Карта " + barcode + " не принадлежит этому номеру телефона");
        return p;
    }

    void checkClinic(int medorgId) {
        if (medorgId != 0 && medorgId != seed.clinic.medOrgId) throw new ApiError(404, "Клиника " + medorgId + " не найдена");
    }

    double discount(Patient p) { return p != null && p.contractSigned ? seed.cardDiscountPercent : 0; }

    // ---------------- schedule ----------------

    List<Seed.ScheduleRule> rules(int workerId, int branchId, LocalDate day) {
        List<Seed.ScheduleRule> out = new ArrayList<>();
        LocalDate today = LocalDate.now();
        if (day.isBefore(today) || !day.isBefore(today.plusDays(seed.scheduleDays))) return out;
        for (Seed.ScheduleRule r : seed.schedule)
            if (r.workerId == workerId && (branchId == 0 || r.branchId == branchId) && r.weekdays.contains(day.getDayOfWeek().getValue()))
                out.add(r);
        return out;
    }

    /** The cells {start, end, free} of one rule on one day. */
    List<Map<String, Object>> cells(Seed.ScheduleRule r, LocalDate day) {
        List<Map<String, Object>> out = new ArrayList<>();
        LocalTime t = LocalTime.parse(r.begin), end = LocalTime.parse(r.end);
        LocalDateTime now = LocalDateTime.now();
        while (!t.plusMinutes(r.slotMinutes).isAfter(end)) {
            LocalTime e = t.plusMinutes(r.slotMinutes);
            boolean free = day.atTime(t).isAfter(now) && !busy(r.workerId, day, t.toString());
            out.add(Json.map("date", day.format(Json.DATE), "time_start", t.toString(), "time_end", e.toString(), "free", free));
            t = e;
        }
        return out;
    }

    boolean busy(int workerId, LocalDate day, String start) {
        for (Record rec : records.values())
            if (rec.workerId == workerId && rec.date.equals(day) && rec.state == 1 && !rec.fromClinic)
                for (String[] cell : rec.cells) if (cell[0].equals(start)) return true;
        return false;
    }

    boolean hasFreeCell(Seed.ScheduleRule r, LocalDate day) {
        return cells(r, day).stream().anyMatch(m -> (Boolean) m.get("free"));
    }

    /** Free days of a worker in the schedule window: {branchId, day}, ascending. */
    List<Object[]> freeDays(int workerId, int branchId) {
        List<Object[]> out = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (int i = 0; i < seed.scheduleDays; i++) {
            LocalDate day = today.plusDays(i);
            for (Seed.ScheduleRule r : rules(workerId, branchId, day))
                if (hasFreeCell(r, day)) out.add(new Object[]{r.branchId, day});
        }
        return out;
    }

    String nearestFreeDay(int workerId, int branchId) {
        List<Object[]> days = freeDays(workerId, branchId);
        return days.isEmpty() ? null : ((LocalDate) days.get(0)[1]).format(Json.DATE);
    }

    // ---------------- records ----------------

    Record record(String guid) {
        Record r = guid == null ? null : records.get(guid.trim());
        if (r == null) throw new ApiError(404, "Запись " + guid + " не найдена");
        return r;
    }

    Record recordByIdr(int idr) {
        return records.values().stream().filter(r -> r.idr == idr).findFirst().orElse(null);
    }

    Record newRecord() {
        Record r = new Record();
        r.idr = nextIdr++;
        r.guid = Json.guid();
        records.put(r.guid, r);
        return r;
    }

    /** "waiting", "approved", "history" or null (created but never confirmed). */
    String section(Record r) {
        LocalDate today = LocalDate.now();
        if (r.fromClinic || r.state > 1 || r.date.isBefore(today)) return "history";
        if (!r.confirmed) return null;
        return System.currentTimeMillis() - r.confirmedAt >= seed.approveDelayMillis ? "approved" : "waiting";
    }

    String timeString(Record r) {
        if (r.cells.isEmpty()) return "-";
        return r.cells.get(0)[0] + "-" + r.cells.get(r.cells.size() - 1)[1];
    }

    /** The app's ReceptionRecord. */
    Map<String, Object> recordView(Record r) {
        Seed.Branch b = seed.branch(r.branchId);
        Seed.Worker w = seed.worker(r.workerId);
        Seed.Doctor d = seed.doctor(r.doctorId);
        long medical = docs.values().stream().filter(x -> r.signedDocs.contains(x.guid)).count();
        int duration = 0;
        for (String[] c : r.cells) duration += (int) java.time.Duration.between(LocalTime.parse(c[0]), LocalTime.parse(c[1])).toMinutes();
        return Json.map(
                "medorgId", r.medorgId, "medorgName", seed.clinic.name,
                "branchId", r.branchId, "branchName", b == null ? null : b.name, "branchAddress", b == null ? null : b.address,
                "workerId", r.workerId, "workerName", w == null ? null : w.fio(),
                "doctorId", r.doctorId, "doctorName", d == null ? null : d.name,
                "internetRecordType", r.fromClinic ? 2 : 1, "internetRecordState", r.state,
                "date", r.date.format(Json.DATE), "time", r.cells.isEmpty() ? null : r.date.format(Json.DATE) + "T" + r.cells.get(0)[0] + ":00",
                "timeString", timeString(r), "duration", duration,
                "conferenceUrl", r.remote ? conferenceUrl(r) : null, "conferenceUrlDirect", r.remote ? conferenceUrl(r) : null,
                "conferenceType", r.remote ? "web" : null,
                "paymentStatus", r.paid, "remote", r.remote,
                "documentName", r.docId == null ? null : "Протокол приёма", "documentType", r.docId == null ? null : 1,
                "documentNumber", r.docId, "docId", r.docId,
                "documentSum", r.fromClinic ? r.sum : null, "documentSumDiscount", r.fromClinic ? r.sumDiscount : null,
                "documentPaySum", r.paySum,
                "hazMedicalData", r.protocol != null, "medicalDataCount", r.protocol != null ? 1 : (int) medical,
                "internetEntryGUID", r.guid, "recRecId", r.idr, "internetEntryId", r.idr,
                "sum", r.sum, "sumDiscount", r.sumDiscount,
                "services", r.services, "review", r.review,
                "order", r.order == null ? null : orderView(r.order),
                "processOfCancellation", r.cancelling);
    }

    String baseUrl = "http://127.0.0.1:18080/";

    String conferenceUrl(Record r) { return baseUrl + "conference/" + r.guid; }

    Map<String, Object> orderView(Order o) {
        return Json.map("paymentUrl", o.paymentUrl, "orderNumber", o.number, "orderDate", o.date,
                "orderSum", o.sum, "paymentStatus", o.paid);
    }

    Order newOrder() {
        Order o = new Order();
        o.number = nextOrder++;
        o.date = Json.today();
        orders.put(o.number, o);
        return o;
    }

    // ---------------- messages ----------------

    Message notify(String barcode, String title, String text, int objectType, String objectId) {
        Message m = new Message();
        m.id = nextMessage++;
        m.barcode = barcode;
        m.title = title;
        m.text = text;
        m.type = 1;
        m.objectType = objectType;
        m.objectId = objectId == null ? "0" : objectId;
        m.created = Json.now();
        m.expiry = LocalDateTime.now().plusDays(30).withNano(0).format(Json.DATE_TIME);
        messages.add(m);
        return m;
    }

    // ---------------- documents ----------------

    Doc addDoc(String barcode, String name, String fileName, byte[] bytes) {
        Doc d = new Doc();
        d.guid = Json.guid();
        d.barcode = barcode;
        d.name = name;
        d.fileName = fileName;
        d.bytes = bytes;
        d.hash = Json.md5Base64(bytes);
        docs.put(d.guid, d);
        return d;
    }

    /** EDocumentItem / MedicalDataItem without the bytes (the app fetches them by guid). */
    static Map<String, Object> docItem(Doc d) {
        return Json.map("guid", d.guid, "documentGUID", d.guid, "name", d.name, "fileName", d.fileName, "hash", d.hash);
    }

    // ---------------- tickets ----------------

    TicketMessage ticketMessage(Ticket t, String text, int source, int contentType, String image) {
        TicketMessage m = new TicketMessage();
        m.messageId = nextTicketMessage++;
        m.message = text;
        m.source = source;
        m.contentType = contentType;
        m.image = image;
        m.readed = source == 2;
        m.time = System.currentTimeMillis();
        m.dateTime = java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toLocalDateTime().format(Json.DATE_TIME);
        t.messages.add(m);
        return m;
    }

    Ticket newTicket() {
        Ticket t = new Ticket();
        t.id = nextTicket++;
        tickets.put(t.id, t);
        return t;
    }

    /** The clinic answers each patient message once its delay has passed. */
    void answerTickets() {
        long now = System.currentTimeMillis();
        for (Ticket t : tickets.values()) {
            List<TicketMessage> due = new ArrayList<>();
            for (TicketMessage m : t.messages)
                if (m.source == 2 && !m.answered && now - m.time >= seed.ticketAnswerDelayMillis) due.add(m);
            for (TicketMessage m : due) {
                m.answered = true;
                String cat = seed.problemCategory(t.categoryId) == null ? "" : seed.problemCategory(t.categoryId).name;
                ticketMessage(t, seed.ticketAutoAnswer.replace("{TICKET}", String.valueOf(t.id)).replace("{CATEGORY}", cat), 1, 1, null);
                t.stateName = "Получен ответ";
                notify(t.barcode, "Ответ на обращение №" + t.id, "Клиника ответила на ваше обращение «" + t.topic + "».", 2, String.valueOf(t.id));
            }
        }
    }

    // ---------------- actions ----------------

    Action newAction(Call c, int requestType, int responseType, String barcode, Supplier<Object> work) {
        Action a = new Action();
        a.guid = Json.guid();
        a.medorgId = c.medorg() == 0 ? seed.clinic.medOrgId : c.medorg();
        a.barcode = barcode;
        a.phone = c.phone();
        a.requestType = requestType;
        a.responseType = responseType;
        a.created = System.currentTimeMillis();
        a.date = Json.now();
        a.work = work;
        actions.put(a.guid, a);
        return a;
    }

    /** A job is done on the first poll after its delay, or on its second poll. */
    boolean done(Action a) {
        if (a.data == null) {
            if (System.currentTimeMillis() - a.created < seed.actionDelayMillis && a.polls++ < 1) return false;
            a.data = Json.GSON.toJson(a.work.get());
        }
        return true;
    }

    Map<String, Object> sourceData(Action a) {
        return Json.map("ClinicId", a.medorgId, "Barcode", a.barcode, "Phone", a.phone);
    }

    /** The answer to a create-action call, under every name the app's classes read. */
    Map<String, Object> created(Action a) {
        return Json.map("actionGUID", a.guid, "ActionGUID", a.guid, "GUID", a.guid, "Date", a.date, "ActionSourceData", sourceData(a));
    }

    /** The app's PatientAction: the response type, and Data as a string holding JSON. */
    Map<String, Object> actionView(Action a) {
        return Json.map("ActionGUID", a.guid, "ActionType", a.responseType, "actionType", a.responseType,
                "Barcode", a.barcode, "Date", a.date, "Data", a.data, "ActionSourceData", sourceData(a));
    }
}
