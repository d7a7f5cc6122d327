// Stand-in for the clinic's server, which cannot be had: api.md §7/§15 (the action queue: jobs get a
// GUID, the app polls, a job is done after a short delay), §12 (tax certificates, made as PDFs from
// the patient's paid visits) and §13 (document bytes by GUID, until the app deletes them).
package ru.jalnezo.clinicserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class ActionApi {
    private final State st;
    private final Seed seed;
    private int nextCertificate = 1;

    ActionApi(State st) {
        this.st = st;
        this.seed = st.seed;
    }

    private List<String> guids(Call c) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : c.arr("GUIDs", "guids", "Guids")) out.add(e.getAsString());
        String one = c.str("GUID", "guid", "actionGUID");
        if (one != null) out.add(one);
        return out;
    }

    // POST /api/action/CheckActionsForMobile, CheckActionForMobile, api/action/CheckActions {medorgId, barcode, phone, GUIDs}
    Object checkActions(Call c) {
        List<Map<String, Object>> done = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        for (String g : guids(c)) {
            State.Action a = st.actions.get(g);
            if (a == null) unknown.add(g);
            else if (st.done(a)) done.add(st.actionView(a));
        }
        return Json.map("actions", done, "notFoundedActions", unknown, "Actions", done, "NotFoundedActions", unknown);
    }

    // POST api/action/Check {medorgId, barcode, phone, GUID}
    Object checkAction(Call c) {
        @SuppressWarnings("unchecked") Map<String, Object> r = (Map<String, Object>) checkActions(c);
        List<?> done = (List<?>) r.get("actions");
        r.put("GUID", c.str("GUID", "guid"));
        r.put("isFinished", !done.isEmpty());
        r.put("Action", done.isEmpty() ? null : done.get(0));
        return r;
    }

    // POST api/action/Create {medorgId, barcode, phone, actionType, actionData (a JSON string)}
    Object createAction(Call c) {
        State.Patient p = st.patient(c);
        int type = c.num(0, "actionType");
        String raw = c.str("actionData");
        JsonObject data;
        try { data = raw == null || raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject(); }
        catch (RuntimeException e) { throw new ApiError(400, "actionData должно быть строкой с JSON-объектом"); }
        State.Action a;
        if (type == 7) {
            String guid = data.has("guid") ? data.get("guid").getAsString() : null;
            State.Record r = st.record(guid);
            if (!r.barcode.equals(p.barcode)) throw new ApiError(403, "Запись принадлежит другому пациенту");
            a = st.newAction(c, 7, 8, p.barcode, () -> medicalData(r, p));
            a.refGuid = r.guid;
        } else if (type == 1001) {
            a = st.newAction(c, 1001, 1002, p.barcode, () -> Json.map("success", true, "data", raw));
        } else throw new ApiError(400, "Неизвестный тип действия " + type);
        return st.created(a);
    }

    /** get_medical_data: the visit's protocol (and lab results) as documents fetchable by GUID. */
    private Object medicalData(State.Record r, State.Patient p) {
        if (r.protocol == null)
            return Json.map("success", false, "error", "По этому посещению нет медицинских документов", "guid", r.guid, "items", List.of());
        r.medicalDocs.removeIf(g -> !st.docs.containsKey(g));
        if (r.medicalDocs.isEmpty()) {
            Seed.Worker w = seed.worker(r.workerId);
            List<String> lines = new ArrayList<>(List.of(seed.clinic.legalName, "",
                    "Пациент: " + p.fio() + ", дата рождения " + Json.parseDate(p.birthdate).format(Json.RU_DATE) + ", карта № " + p.barcode,
                    "Дата приёма: " + r.date.format(Json.RU_DATE) + ", " + seed.doctor(r.doctorId).name + ": " + w.fio(), ""));
            lines.addAll(List.of(r.protocol.split("\n")));
            String name = "Протокол приёма от " + r.date.format(Json.RU_DATE);
            r.medicalDocs.add(st.addDoc(p.barcode, name, "protocol-" + r.idr + ".pdf", Media.pdf(name, lines)).guid);
        }
        List<Map<String, Object>> items = r.medicalDocs.stream().map(g -> State.docItem(st.docs.get(g))).toList();
        return Json.map("success", true, "guid", r.guid, "items", items);
    }

    // POST /api/taxation/GetTaxation {medorgId, barcode, phone, payer, patient, year, patientRole, email, source} → action 19 → 20
    Object taxation(Call c) {
        State.Patient main = st.patient(c);
        JsonObject payer = c.obj("payer"), patientJson = c.obj("patient");
        if (payer == null || patientJson == null) throw new ApiError(400, "Не указаны плательщик и пациент");
        int year = c.num(0, "year");
        int thisYear = java.time.LocalDate.now().getYear();
        if (year < thisYear - 5 || year > thisYear) throw new ApiError(400, "Справку можно получить за " + (thisYear - 5) + "–" + thisYear + " годы");
        String patientBarcode = text(patientJson, "barcode");
        State.Patient patient = patientBarcode == null ? main : st.patient(patientBarcode, c.phone());
        String payerFio = Json.fio(text(payer, "surname"), text(payer, "name"), text(payer, "patronymic"));
        String email = c.str("email");
        int id = nextCertificate++;
        State.Action a = st.newAction(c, 19, 20, main.barcode, () -> {
            Map<String, Object> r = Json.map("barcode", main.barcode, "id", id, "payerFIO", payerFio, "orderType", 1, "year", year);
            if (text(payer, "surname") == null || text(payer, "name") == null || text(payer, "birthdate") == null) {
                r.putAll(Json.map("items", List.of(), "success", false, "error", "Недостаточно данных для оформления справки", "errorCode", 1, "sum", 0));
                return r;
            }
            List<State.Record> paid = st.records.values().stream().filter(x -> x.barcode.equals(patient.barcode) && x.paid
                    && x.state == 1 && x.date.getYear() == year).toList();
            if (paid.isEmpty()) {
                r.putAll(Json.map("items", List.of(), "success", false, "error", "Отсутствуют оказанные услуги", "errorCode", 2, "sum", 0));
                return r;
            }
            double sum = paid.stream().mapToDouble(x -> x.paySum == null ? x.sumDiscount : x.paySum).sum();
            List<String> lines = new ArrayList<>(List.of(seed.clinic.legalName + ", ОГРН " + seed.clinic.ogrn + ", КПП " + seed.clinic.kpp,
                    seed.clinic.legalAddress, "", "Справка № " + id + " за " + year + " год", "",
                    "Налогоплательщик: " + payerFio, "Пациент: " + patient.fio() + (c.str("patientRole") == null ? "" : " (" + c.str("patientRole") + ")"), ""));
            for (State.Record x : paid)
                lines.add(x.date.format(Json.RU_DATE) + ": " + seed.doctor(x.doctorId).name + ", " + Json.money(x.paySum == null ? x.sumDiscount : x.paySum) + " руб. (код услуги 01)");
            lines.add("");
            lines.add("Стоимость оказанных медицинских услуг: " + Json.money(sum) + " руб.");
            String name = "Справка для налогового вычета за " + year + " год";
            State.Doc d = st.addDoc(main.barcode, name, "tax-" + year + "-" + id + ".pdf", Media.pdf(name, lines));
            if (email != null && !email.isBlank()) System.out.println("[email] " + email + ": " + name);
            st.notify(main.barcode, "Справка готова", name + " готова.", 100, String.valueOf(id));
            r.putAll(Json.map("items", List.of(State.docItem(d)), "success", true, "error", null, "errorCode", 0, "sum", (float) sum));
            return r;
        });
        return st.created(a);
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() || e.getAsString().isBlank() ? null : e.getAsString();
    }

    private boolean mine(State.Doc d, Call c) {
        State.Patient owner = st.patients.get(d.barcode);
        return owner == null || c.phone() == null || owner.phone.equals(Json.phoneKey(c.phone()));
    }

    // POST /api/reception/GetTransferData {medorgId, barcode, phone, dataGUID} → {data: base64}; 404 when gone
    Object transferData(Call c) {
        String guid = c.str("dataGUID", "dataId", "guid");
        State.Doc d = guid == null ? null : st.docs.get(guid.trim());
        if (d == null || !mine(d, c)) throw new ApiError(404, "Файл " + guid + " не найден");
        return Json.map("data", Base64.getEncoder().encodeToString(d.bytes), "name", d.name, "fileName", d.fileName, "hash", d.hash);
    }

    // POST /api/reception/DeleteTransferData {medorgId, barcode, phone, dataGUIDs}
    Object deleteTransferData(Call c) {
        int deleted = 0;
        for (JsonElement e : c.arr("dataGUIDs", "deleteIds")) {
            State.Doc d = st.docs.get(e.getAsString());
            if (d != null && mine(d, c)) { st.docs.remove(d.guid); deleted++; }
        }
        return Json.map("success", true, "deleted", deleted);
    }
}
