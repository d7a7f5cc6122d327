// Stand-in for the clinic's server, which cannot be had: api.md §14, the patient's profile: client
// card, identity document (checked here, 400 + {message} when invalid, then stored by an action),
// the person contract (HTML to read, then signed by an action with the SMS signing code), DMS
// policies and the e-mail address (confirmed by a code).
package ru.jalnezo.clinicserver;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ProfileApi {
    private static final Set<Integer> DOC_TYPES = Set.of(3, 4, 6, 10, 12, 13, 14, 15, 18, 21, 22, 23, 24, 26, 27, 62);
    private final State st;
    private final Seed seed;

    ProfileApi(State st) {
        this.st = st;
        this.seed = st.seed;
    }

    // POST api/ClientProfile/ClientCardInfo {medorgId, barcode, phone}
    Object clientCard(Call c) {
        State.Patient p = st.patient(c);
        return Json.map("contractSigned", p.contractSigned, "discount", st.discount(p), "useBonusPoints", p.bonusPoints > 0,
                "bonusPoints", p.bonusPoints, "barcode", p.barcode);
    }

    // POST /api/ClientProfile/SendIdentityData {patientClinicId, barcode, mainPhone, IIAN, doctorClinicId, identityDocument} → action 17 → 18
    Object identityData(Call c) {
        State.Patient p = st.patient(c);
        JsonObject doc = c.obj("identityDocument");
        String iian = c.str("IIAN", "iian");
        String invalid = invalid(doc, iian, p);
        if (invalid != null) throw new ApiError(400, invalid);
        Map<String, Object> stored = Json.GSON.fromJson(doc, new com.google.gson.reflect.TypeToken<Map<String, Object>>() {}.getType());
        String snils = iian == null ? null : iian.replaceAll("\\D", "");
        State.Action a = st.newAction(c, 17, 18, p.barcode, () -> {
            if (snils != null && p.iian != null && !p.iian.equals(snils))
                return Json.map("barcode", p.barcode, "success", false, "error", "СНИЛС не совпадает с указанным в карте пациента", "errorCode", "SnilsMismatch");
            p.identityDocument = stored;
            if (snils != null) p.iian = snils;
            return Json.map("barcode", p.barcode, "success", true, "error", "", "errorCode", "None");
        });
        return st.created(a);
    }

    /** Why an identity document cannot be taken, or null when it can. */
    private static String invalid(JsonObject doc, String iian, State.Patient p) {
        if (doc == null) return "Не заполнен документ, удостоверяющий личность";
        int type = doc.has("docType") && !doc.get("docType").isJsonNull() ? doc.get("docType").getAsInt() : 0;
        if (!DOC_TYPES.contains(type)) return "Неизвестный тип документа: " + type;
        String serial = s(doc, "serial").replace(" ", ""), number = s(doc, "number").replace(" ", ""), dateText = s(doc, "date");
        if (number.isEmpty()) return "Не указан номер документа";
        if (type == 21) {
            if (!serial.matches("\\d{4}")) return "Серия паспорта РФ — 4 цифры";
            if (!number.matches("\\d{6}")) return "Номер паспорта РФ — 6 цифр";
            if (!s(doc, "organizationCode").matches("\\d{3}-?\\d{3}")) return "Код подразделения — в формате 000-000";
            if (s(doc, "organization").isBlank()) return "Не указано, кем выдан паспорт";
        }
        if (type == 22 && (!serial.matches("\\d{2}") || !number.matches("\\d{7}"))) return "Загранпаспорт: серия — 2 цифры, номер — 7 цифр";
        if (type == 3 && !number.matches("\\d{6}")) return "Номер свидетельства о рождении — 6 цифр";
        if (!dateText.isBlank()) {
            LocalDate date = Json.parseDate(dateText);
            if (date == null) return "Неверная дата выдачи: " + dateText;
            if (date.isAfter(LocalDate.now())) return "Дата выдачи документа не может быть в будущем";
            LocalDate born = Json.parseDate(p.birthdate);
            if (born != null && date.isBefore(born)) return "Документ не может быть выдан раньше даты рождения";
            if (type == 21 && born != null && date.isBefore(born.plusYears(14))) return "Паспорт РФ выдаётся с 14 лет";
        } else if (type == 21) return "Не указана дата выдачи паспорта";
        if (iian != null && !iian.isBlank() && !snilsValid(iian.replaceAll("\\D", ""))) return "Неверный СНИЛС";
        return null;
    }

    private static String s(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }

    static boolean snilsValid(String d) {
        if (!d.matches("\\d{11}")) return false;
        int sum = 0;
        for (int i = 0; i < 9; i++) sum += (d.charAt(i) - '0') * (9 - i);
        int check = sum < 100 ? sum : sum % 101 == 100 ? 0 : sum % 101;
        return check == Integer.parseInt(d.substring(9));
    }

    private String contractHtml(State.Patient p, String fio) {
        return AuthApi.fill(seed.texts.personContract, seed, "FIO", Json.esc(fio), "BARCODE", p.barcode);
    }

    // POST /api/printForm/PersonContract {medorgId, barcode, phone, person{surname, name, patronymic, birthdate, sex, ...}, legalPerson}
    Object personContract(Call c) {
        State.Patient p = st.patient(c);
        JsonObject person = c.obj("person"), legal = c.obj("legalPerson");
        String fio = person == null ? p.fio() : Json.fio(s(person, "surname"), s(person, "name"), s(person, "patronymic"));
        String html = contractHtml(p, fio.isBlank() ? p.fio() : fio);
        if (legal != null)
            html += "<p>Законный представитель пациента: " + Json.esc(Json.fio(s(legal, "surname"), s(legal, "name"), s(legal, "patronymic"))) + "</p>";
        return Json.map("document", Json.map("content", html));
    }

    // POST /api/ClientProfile/SignPersonDogovor {medorgId, barcode, phone, requestType (1 sign, 2 re-issue), code, personBarcode} → action 15 → 16
    Object signContract(Call c) {
        State.Patient p = st.patient(c);
        int requestType = c.num(1, "requestType");
        String code = c.str("code"), phoneKey = Json.phoneKey(c.phone());
        State.Action a = st.newAction(c, 15, 16, p.barcode, () -> {
            if (requestType == 1 && (code == null || !code.trim().equals(st.signCodes.get(phoneKey))))
                return Json.map("success", false, "error", "Неверный код подтверждения подписи", "signedEDocuments", List.of());
            if (requestType != 1 && !p.contractSigned)
                return Json.map("success", false, "error", "Договор ещё не подписан", "signedEDocuments", List.of());
            p.contractDocs.forEach(st.docs::remove);
            p.contractDocs.clear();
            String name = "Договор на оказание платных медицинских услуг";
            List<String> lines = new ArrayList<>(List.of(seed.clinic.legalName + ", ОГРН " + seed.clinic.ogrn, seed.clinic.legalAddress, "",
                    "Пациент: " + p.fio() + ", карта № " + p.barcode, "",
                    "Исполнитель оказывает пациенту платные медицинские услуги по прейскуранту, действующему на дату оказания.",
                    "Скидка по карте клиента: " + Json.money(seed.cardDiscountPercent) + " %.", "",
                    "Подписано простой электронной подписью " + Json.now()));
            State.Doc d = st.addDoc(p.barcode, name, "contract-" + p.barcode + ".pdf", Media.pdf(name, lines));
            p.contractDocs.add(d.guid);
            if (!p.contractSigned) {
                p.contractSigned = true;
                st.notify(p.barcode, "Договор подписан", "Договор с клиникой «" + seed.clinic.name + "» подписан. Ваша скидка — "
                        + Json.money(seed.cardDiscountPercent) + " %.", 100, null);
            }
            return Json.map("success", true, "signedEDocuments", List.of(State.docItem(d)));
        });
        return st.created(a);
    }

    // POST /api/ClientProfile/GetDMSPolicies {medorgId, barcode, phone}
    Object dmsPolicies(Call c) {
        return Json.map("dmsPolicies", st.patient(c).dmsPolicies);
    }

    // POST /api/ClientProfile/SendEmail {medorgId, barcode, phone, email}: a code goes to the address
    Object sendEmail(Call c) {
        State.Patient p = st.patient(c);
        String email = c.need("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Неверный адрес электронной почты");
        p.pendingEmail = email;
        String code = st.sendCode(c.phone() == null ? p.phone : c.phone(), "email");
        System.out.println("[email] " + email + " code " + code);
        return Json.map("success", true, "code", seed.echoSmsCodes ? code : null);
    }

    // POST /api/ClientProfile/ConfirmEmail {medorgId, barcode, phone, email?, code}: 401 = wrong code
    Object confirmEmail(Call c) {
        State.Patient p = st.patient(c);
        if (p.pendingEmail == null || !st.takeCode(c.phone() == null ? p.phone : c.phone(), "email", c.str("code")))
            throw new ApiError(401, "Неверный код подтверждения");
        p.email = p.pendingEmail;
        p.pendingEmail = null;
        return Json.map("success", true, "email", p.email);
    }
}
