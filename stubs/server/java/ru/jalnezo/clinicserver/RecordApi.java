// Stand-in for the clinic's server, which cannot be had: api.md §5–§6, reception records (basket,
// create, confirm, cancel as an action, review, signing the visit's documents as an action, lists)
// and orders with a plain HTML payment page that stays unpaid until the test API marks it paid.
package ru.jalnezo.clinicserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class RecordApi {
    private final State st;
    private final Seed seed;

    RecordApi(State st) {
        this.st = st;
        this.seed = st.seed;
    }

    private State.Record ownRecord(Call c, State.Patient p) {
        State.Record r = st.record(c.str("recordGUID", "recordGuid", "guid", "internetEntryGUID"));
        if (!r.barcode.equals(p.barcode)) throw new ApiError(403, "Запись принадлежит другому пациенту");
        return r;
    }

    /** Services of a basket at the clinic's prices: {servId, servName, count, cost}; rejects foreign ones. */
    private List<Map<String, Object>> rows(Iterable<com.google.gson.JsonElement> items, int doctorId, String idKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (var e : items) {
            var o = e.getAsJsonObject();
            int id = o.has(idKey) ? o.get(idKey).getAsInt() : o.get("id").getAsInt();
            int count = o.has("count") && !o.get("count").isJsonNull() ? Math.max(1, o.get("count").getAsInt()) : 1;
            Seed.Service s = seed.service(id);
            if (s == null) throw new ApiError(400, "Услуга " + id + " не найдена");
            if (doctorId != 0 && s.doct_id != doctorId) throw new ApiError(400, "Услуга «" + s.name + "» не относится к выбранной специальности");
            out.add(Json.map("servId", s.id, "servName", s.name, "count", count, "cost", s.price));
        }
        return out;
    }

    private static double total(List<Map<String, Object>> rows) {
        return rows.stream().mapToDouble(r -> (Double) r.get("cost") * (Integer) r.get("count")).sum();
    }

    private static double discounted(double sum, double percent) { return Math.round(sum * (100 - percent)) / 100.0; }

    // POST /api/reception/PrepareInternetEntryBasket
    Object prepareBasket(Call c) {
        st.checkClinic(c.medorg());
        State.Patient p = st.patient(c);
        List<Map<String, Object>> rows = rows(c.arr("services"), c.num(0, "doctorId"), "servId");
        double sum = total(rows), percent = st.discount(p);
        List<Map<String, Object>> services = rows.stream()
                .map(r -> Json.map("servId", r.get("servId"), "count", r.get("count"), "price", discounted((Double) r.get("cost"), percent))).toList();
        return Json.map("sum", sum, "sumDiscount", discounted(sum, percent), "services", services);
    }

    private static Map<String, Object> failed(int error, String message) {
        return Json.map("success", false, "idr", 0, "error", error, "errorMessage", message);
    }

    // POST /api/Web/createRecordMobile
    Object createRecord(Call c) {
        st.checkClinic(c.medorg());
        State.Patient p = st.patient(c);
        int doctorId = c.num(0, "doctorId"), branchId = c.num(0, "branchId"), workerId = c.num(0, "workerId");
        Seed.Worker w = seed.worker(workerId);
        Seed.Doctor d = seed.doctor(doctorId);
        if (w == null || d == null || !w.doctors.contains(doctorId)) return failed(10, "Врач не ведёт приём по выбранной специальности");
        boolean remote = c.bool("isRemote");
        if (remote && !w.remote) return failed(10, "Врач не ведёт онлайн-приём");
        LocalDate day = Json.parseDate(c.str("dateStart"));
        if (day == null) return failed(10, "Не выбрана дата приёма");
        List<Seed.ScheduleRule> rules = st.rules(workerId, branchId, day);
        if (rules.isEmpty()) return failed(10, "Врач не принимает в этот день в выбранном филиале");
        Seed.ScheduleRule rule = rules.get(0);
        List<String[]> cells = new ArrayList<>();
        String times = c.str("timeStart");
        if (times != null) for (String part : times.split(";")) {
            String[] se = part.trim().split("-");
            if (se.length == 2 && !se[0].isBlank()) cells.add(new String[]{se[0].trim(), se[1].trim()});
        }
        cells.sort(Comparator.comparing(x -> x[0]));
        if (cells.isEmpty() && !d.recordWithoutTime) return failed(10, "Не выбрано время приёма");
        List<String> offered = st.cells(rule, day).stream().filter(m -> (Boolean) m.get("free")).map(m -> (String) m.get("time_start")).toList();
        for (String[] cell : cells)
            if (!offered.contains(cell[0])) return failed(1, "Время " + cell[0] + " уже занято, выберите другое");
        List<Map<String, Object>> rows = rows(c.arr("servicesString"), doctorId, "id");
        State.Record r = st.newRecord();
        r.medorgId = seed.clinic.medOrgId;
        r.branchId = rule.branchId;
        r.workerId = workerId;
        r.doctorId = doctorId;
        r.barcode = p.barcode;
        r.phone = p.phone;
        r.date = day;
        r.cells.addAll(cells);
        r.remote = remote;
        r.services.addAll(rows);
        r.sum = total(rows);
        r.sumDiscount = discounted(r.sum, st.discount(p));
        System.out.println("[record] " + r.idr + " " + r.guid + " " + p.barcode + " " + day + " " + st.timeString(r));
        return Json.map("success", true, "idr", r.idr, "guid", r.guid, "error", 0);
    }

    // GET /api/Web/confirmationMobile/{MEDORG_ID}/{IDR} → 1 when confirmed, 0 otherwise
    Object confirmRecord(Call c) {
        st.checkClinic(c.pathInt("MEDORG_ID"));
        State.Record r = st.recordByIdr(c.pathInt("IDR"));
        if (r == null || r.state != 1 || r.fromClinic) return 0;
        if (!r.confirmed) {
            r.confirmed = true;
            r.confirmedAt = System.currentTimeMillis();
            Seed.Worker w = seed.worker(r.workerId);
            Seed.Branch b = seed.branch(r.branchId);
            st.notify(r.barcode, "Вы записаны на приём",
                    "Приём " + r.date.format(Json.RU_DATE) + " " + st.timeString(r) + ", " + w.fio() + ", " + (r.remote ? "онлайн" : b.address) + ".",
                    1, String.valueOf(r.idr));
        }
        return 1;
    }

    // POST /api/reception/CancelRecord {medorgId, barcode, phone, recordGUID} → action 5 → 6
    Object cancelRecord(Call c) {
        State.Patient p = st.patient(c);
        State.Record r = ownRecord(c, p);
        if (r.state != 1) throw new ApiError(400, "Запись уже отменена");
        r.cancelling = true;
        State.Action a = st.newAction(c, 5, 6, p.barcode, () -> {
            r.cancelling = false;
            String error = null;
            int hours = Integer.parseInt(seed.options.getOrDefault("DenyCancelReceptionRecordHourCount", "0"));
            LocalDateTime start = r.date.atTime(r.cells.isEmpty() ? LocalTime.MIN : LocalTime.parse(r.cells.get(0)[0]));
            if (r.state != 1) error = "Запись уже отменена";
            else if (r.fromClinic || start.isBefore(LocalDateTime.now())) error = "Приём уже состоялся";
            else if (start.isBefore(LocalDateTime.now().plusHours(hours))) error = "Запись можно отменить не позднее чем за " + hours + " ч до приёма";
            if (error != null) return Json.map("success", false, "error", error);
            r.state = 3;
            st.notify(r.barcode, "Запись отменена", "Запись на " + r.date.format(Json.RU_DATE) + " " + st.timeString(r) + " отменена.", 1, String.valueOf(r.idr));
            return Json.map("success", true);
        });
        a.refGuid = r.guid;
        return st.created(a);
    }

    // POST /api/reception/SetReview {medorgId, barcode, phone, recordGUID, rating, review}
    Object setReview(Call c) {
        State.Patient p = st.patient(c);
        State.Record r = ownRecord(c, p);
        if (r.state != 1 || !"history".equals(st.section(r))) throw new ApiError(400, "Оценить можно только состоявшийся приём");
        int rating = c.num(0, "rating");
        if (rating < 1 || rating > 5) throw new ApiError(400, "Оценка должна быть от 1 до 5");
        r.review = Json.map("rating", rating, "review", c.str("review"), "date", Json.now());
        return Json.map("success", true);
    }

    // POST /api/reception/SignReceptionDocument {medorgId, barcode, phone, recordGUID, requestType, code, personBarcode} → action 13 → 14
    Object signReceptionDocument(Call c) {
        State.Patient p = st.patient(c);
        State.Record r = ownRecord(c, p);
        int requestType = c.num(1, "requestType");
        String code = c.str("code"), phoneKey = Json.phoneKey(c.phone());
        State.Action a = st.newAction(c, 13, 14, p.barcode, () -> {
            if (requestType == 1 && (code == null || !code.trim().equals(st.signCodes.get(phoneKey))))
                return Json.map("success", false, "error", "Неверный код подтверждения подписи", "guid", r.guid);
            if (requestType != 1 && r.signedDocs.isEmpty())
                return Json.map("success", false, "error", "Документы по посещению ещё не подписаны", "guid", r.guid);
            r.signedDocs.forEach(st.docs::remove);
            r.signedDocs.clear();
            List<Map<String, Object>> items = new ArrayList<>();
            for (String name : new String[]{"Информированное добровольное согласие на медицинское вмешательство",
                    "Согласие на обработку персональных данных"}) {
                State.Doc d = st.addDoc(p.barcode, name, "IDS-" + r.idr + "-" + (items.size() + 1) + ".pdf",
                        Media.pdf(name, visitLines(r, p, "Подписано простой электронной подписью " + Json.now())));
                r.signedDocs.add(d.guid);
                items.add(State.docItem(d));
            }
            return Json.map("success", true, "guid", r.guid, "signedEDocuments", items);
        });
        a.refGuid = r.guid;
        return st.created(a);
    }

    List<String> visitLines(State.Record r, State.Patient p, String last) {
        Seed.Worker w = seed.worker(r.workerId);
        Seed.Branch b = seed.branch(r.branchId);
        List<String> lines = new ArrayList<>(List.of(seed.clinic.legalName + ", " + b.address, "",
                "Пациент: " + p.fio() + ", карта № " + p.barcode,
                "Приём: " + r.date.format(Json.RU_DATE) + " " + st.timeString(r) + ", " + seed.doctor(r.doctorId).name + ", " + w.fio(), ""));
        for (Map<String, Object> s : r.services) lines.add("- " + s.get("servName") + ": " + Json.money((Double) s.get("cost")) + " руб. x " + s.get("count"));
        lines.add("Итого: " + Json.money(r.sumDiscount) + " руб.");
        lines.add("");
        lines.add(last);
        return lines;
    }

    // POST /api/reception/GetUserRecords {medorgId, branchId, barcode, phone} → {waiting, approved, history}
    Object userRecords(Call c) {
        State.Patient p = st.patient(c);
        List<Map<String, Object>> waiting = new ArrayList<>(), approved = new ArrayList<>(), history = new ArrayList<>();
        List<State.Record> mine = st.records.values().stream().filter(r -> r.barcode.equals(p.barcode))
                .sorted(Comparator.comparing((State.Record r) -> r.date).thenComparing(r -> r.cells.isEmpty() ? "" : r.cells.get(0)[0])).toList();
        for (State.Record r : mine) {
            String section = st.section(r);
            if ("waiting".equals(section)) waiting.add(st.recordView(r));
            else if ("approved".equals(section)) approved.add(st.recordView(r));
            else if ("history".equals(section)) history.add(0, st.recordView(r));
        }
        return Json.map("waiting", waiting, "approved", approved, "history", history);
    }

    // POST /api/reception/GetUserRecord {medorgId, 0, barcode, phone, recordGUID} → ReceptionRecord
    Object userRecord(Call c) {
        State.Patient p = st.patient(c);
        return st.recordView(ownRecord(c, p));
    }

    // POST /api/notification/onCreateRecordFromMessage {medorganizationId, barcode, phone, messageId, idr}
    Object statistics(Call c) {
        st.events.add("recordFromMessage messageId=" + c.str("messageId") + " idr=" + c.str("idr") + " barcode=" + c.barcode());
        return Json.map("success", true);
    }

    // ---------------- §6 orders and payment ----------------

    private Map<String, Object> order(Call c, State.Record r, String surname, String name, String patronymic) {
        if (r.state != 1) throw new ApiError(400, "Запись отменена");
        if (r.paid) throw new ApiError(400, "Приём уже оплачен");
        if (r.sumDiscount <= 0) throw new ApiError(400, "Приём бесплатный, оплата не нужна");
        State.Order o = r.order != null && !r.order.paid ? r.order : st.newOrder();
        o.recordGuid = r.guid;
        o.sum = r.sumDiscount;
        o.paymentUrl = c.base() + "payment/" + o.number;
        r.order = o;
        State.Patient p = st.patients.get(r.barcode);
        String payer = Json.fio(surname, name, patronymic);
        if (payer.isBlank()) payer = p.fio();
        String printForm = c.str("printFormType");
        // TovCheckPersonContract: its code, or the identity document the app attaches only to that form
        boolean contract = printForm != null && (printForm.equals("2") || printForm.contains("Contract"))
                || c.obj("signDocument", "identityDocument") != null;
        StringBuilder services = new StringBuilder();
        for (Map<String, Object> s : r.services)
            services.append("<tr><td>").append(Json.esc((String) s.get("servName"))).append("</td><td>").append(s.get("count"))
                    .append("</td><td>").append(Json.money((Double) s.get("cost"))).append("</td></tr>");
        String html = AuthApi.fill(seed.texts.receipt, seed, "ORDER", String.valueOf(o.number), "PAYER", Json.esc(payer),
                "VISIT", Json.esc(r.date.format(Json.RU_DATE) + " " + st.timeString(r) + ", " + seed.worker(r.workerId).fio()),
                "SERVICES", services.toString(), "SUM", Json.money(r.sum), "TOTAL", Json.money(o.sum));
        if (contract) html += AuthApi.fill(seed.texts.personContract, seed, "FIO", Json.esc(payer), "BARCODE", p.barcode);
        o.document = html;
        System.out.println("[order] " + o.number + " for record " + r.guid + ": " + Json.money(o.sum) + " (unpaid) " + o.paymentUrl);
        return Json.map("document", Json.map("content", html), "order", st.orderView(o), "internetEntryGUID", r.guid);
    }

    // POST /api/reception/CreateOrder {medorgId, barcode, phone, surname, name, patronymic, birthdate, sex, recordGUID, sourceType, printFormType, ...}
    Object createOrder(Call c) {
        State.Patient p = st.patient(c);
        State.Record r = ownRecord(c, p);
        return order(c, r, c.str("surname"), c.str("name"), c.str("patronymic"));
    }

    // POST /api/Web/CreateOrder {medorgId, surname, name, patronymic, birthdate, sex, printFormType, idr, identityDocument}
    Object createWebOrder(Call c) {
        st.checkClinic(c.medorg());
        State.Record r = st.recordByIdr(c.num(0, "idr"));
        if (r == null) throw new ApiError(404, "Запись не найдена");
        return order(c, r, c.str("surname"), c.str("name"), c.str("patronymic"));
    }

    /** The payment system's confirmation (reached only through the test API). */
    static boolean pay(State st, int number) {
        State.Order o = st.orders.get(number);
        if (o == null || o.paid) return false;
        o.paid = true;
        State.Record r = st.records.get(o.recordGuid);
        r.paid = true;
        r.paySum = o.sum;
        st.notify(r.barcode, "Оплата получена", "Счёт №" + o.number + " на " + Json.money(o.sum) + " ₽ оплачен. Спасибо!", 1, String.valueOf(r.idr));
        System.out.println("[order] " + o.number + " paid");
        return true;
    }

    private State.Order orderOf(Call c) {
        State.Order o = st.orders.get(c.pathInt("ORDER"));
        if (o == null) throw new ApiError(404, "Счёт не найден");
        return o;
    }

    static String page(String title, String body, String refresh) {
        return "<!DOCTYPE html><html lang=\"ru\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + (refresh == null ? "" : "<meta http-equiv=\"refresh\" content=\"" + refresh + "\">")
                + "<title>" + Json.esc(title) + "</title></head><body style=\"font-family:sans-serif;margin:24px\"><h2>"
                + Json.esc(title) + "</h2>" + body + "</body></html>";
    }

    // GET payment/{ORDER}: the payment page; reloads itself until paid, then moves to payment/{ORDER}/success
    Object paymentPage(Call c) {
        State.Order o = orderOf(c);
        String info = "<p>Счёт №" + o.number + " от " + o.date + "</p><p>Сумма: <b>" + Json.money(o.sum) + " ₽</b></p>";
        if (o.paid) return Reply.html(200, page("Счёт оплачен", info + "<p>Оплата получена.</p>", "0; url=/payment/" + o.number + "/success"));
        return Reply.html(200, page("Оплата приёма", info + "<p id=\"status\">Статус: ожидает оплаты</p>"
                + "<p>Страница обновится сама, когда платёжная система подтвердит оплату.</p>", "3"));
    }

    // GET payment/{ORDER}/success: 200 when paid, 409 otherwise
    Object paymentDone(Call c) {
        State.Order o = orderOf(c);
        if (!o.paid) return Reply.html(409, page("Счёт не оплачен", "<p><a href=\"/payment/" + o.number + "\">Вернуться к оплате</a></p>", null));
        return Reply.html(200, page("Оплата прошла успешно", "<p>Счёт №" + o.number + " на " + Json.money(o.sum) + " ₽ оплачен.</p>", null));
    }

    // GET conference/{GUID}: the online visit's room
    Object conference(Call c) {
        State.Record r = st.record(c.pathParams.get("GUID"));
        if (!r.remote) throw new ApiError(404, "Это не онлайн-приём");
        return Reply.html(200, page("Онлайн-приём", "<p>" + r.date.format(Json.RU_DATE) + " " + st.timeString(r) + ", "
                + Json.esc(seed.worker(r.workerId).fio()) + "</p><p>Врач подключится в назначенное время.</p>", null));
    }

    /** Visits that the clinic's own records hold for a newly confirmed patient (seed newPatientHistory). */
    static void addClinicHistory(State st, State.Patient p) {
        State.Record lastVisit = null;
        for (Seed.HistoryVisit v : st.seed.newPatientHistory) {
            Seed.Worker w = st.seed.worker(v.workerId);
            if (w == null) continue;
            State.Record r = st.newRecord();
            r.fromClinic = true;
            r.confirmed = true;
            r.medorgId = st.seed.clinic.medOrgId;
            r.branchId = v.branchId;
            r.workerId = v.workerId;
            r.doctorId = v.doctorId;
            r.barcode = p.barcode;
            r.phone = p.phone;
            r.date = LocalDate.now().minusDays(v.daysAgo);
            LocalTime t = LocalTime.parse(v.time);
            r.cells.add(new String[]{t.toString(), t.plusMinutes(30).toString()});
            for (int id : v.serviceIds) {
                Seed.Service s = st.seed.service(id);
                r.services.add(Json.map("servId", s.id, "servName", s.name, "count", 1, "cost", s.price));
                r.sum += s.price;
            }
            r.sumDiscount = r.sum;
            r.paid = true;
            r.paySum = r.sum;
            r.docId = r.idr;
            r.protocol = v.protocol;
            if (lastVisit == null || r.date.isAfter(lastVisit.date)) lastVisit = r;
        }
        if (lastVisit != null)
            st.notify(p.barcode, "Оцените приём", "Как прошёл приём " + lastVisit.date.format(Json.RU_DATE) + " у врача "
                    + st.seed.worker(lastVisit.workerId).fio() + "? Поставьте оценку.", 103, String.valueOf(lastVisit.docId));
    }
}
