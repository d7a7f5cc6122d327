// Stand-in for the clinic's server, which cannot be had: api.md §1, accounts and phone codes
// (registration by SMS code, password login at `token`, forgotten password, account deletion, codes
// for signing documents, the personal-data agreement) and the clinic authorization of a patient
// (api/auth/Registration → CheckAuthorization gives the patient's card barcode).
package ru.jalnezo.clinicserver;

import java.time.LocalDate;
import java.util.Map;

final class AuthApi {
    private final State st;

    AuthApi(State st) { this.st = st; }

    /** The MD5 the app's Decode.MD5 makes from the phone and keyForPhoneConfirmation. */
    private void checkPhoneToken(Call c, String phone) {
        String token = c.str("token", "guid", "Token");
        if (token == null || !token.trim().equalsIgnoreCase(Json.md5Hex(phone + st.seed.keyForPhoneConfirmation)))
            throw new ApiError(403, "Запрос не подписан приложением (token)");
    }

    private Object echo(String code) { return st.seed.echoSmsCodes ? code : null; }

    /** The phone of a token login name "<phone>[@prefix]"; null when the prefix is not this clinic's. */
    private String login(String username) {
        int at = username.indexOf('@');
        if (at < 0) return username;
        return username.substring(at + 1).equalsIgnoreCase(st.seed.phonePrefixForToken) ? username.substring(0, at) : null;
    }

    // POST token  grant_type=password&username=<phone>[@prefix]&password=<pwd>
    Object token(Call c) {
        Map<String, String> f = c.form();
        String user = f.getOrDefault("username", ""), password = f.getOrDefault("password", "");
        if (!"password".equals(f.get("grant_type")))
            return Reply.json(400, Json.map("error", "unsupported_grant_type", "error_description", "Поддерживается только grant_type=password"));
        String phone = login(user);
        State.Account a = phone == null ? null : st.accounts.get(Json.phoneKey(phone));
        if (a == null || !a.password.equals(password))
            return Reply.json(400, Json.map("error", "invalid_grant", "error_description", "Неверный логин или пароль"));
        State.Token t = st.issueToken(phone);
        long life = st.seed.tokenLifetimeSeconds;
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).withNano(0);
        java.time.format.DateTimeFormatter rfc = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;
        return Json.map("access_token", t.token, "token_type", "bearer", "expires_in", String.valueOf(life - 1),
                "userName", phone, "issued", now.format(rfc), "expires", now.plusSeconds(life).format(rfc));
    }

    // GET api/values: 200 with a valid bearer token, 401 without
    Object values(Call c) {
        if (c.bearer == null) throw new ApiError(401, "Требуется токен");
        return new String[]{"+" + st.tokens.get(c.bearer).phone, "ok"};
    }

    // POST /api/Mobile/PhoneConfirmationSec {medorgId, phone, token}
    Object phoneConfirmation(Call c) {
        st.checkClinic(c.medorg());
        String phone = c.need("phone");
        if (Json.phoneKey(phone).length() != 11) throw new ApiError(400, "Неверный номер телефона");
        checkPhoneToken(c, phone);
        String code = st.sendCode(phone, "register");
        return Json.map("code", echo(code), "success", true, "phone", phone);
    }

    // POST /api/Mobile/CodeConfirmation {medorgId, code, phone, phonePrefix}: 401 = wrong code
    Object codeConfirmation(Call c) {
        String phone = c.need("phone");
        if (!st.takeCode(phone, "register", c.str("code"))) throw new ApiError(401, "Неверный код подтверждения");
        String key = Json.phoneKey(phone);
        State.Account a = st.accounts.get(key);
        boolean existed = a != null;
        if (!existed) {
            a = new State.Account();
            a.phone = key;
            a.password = Json.digits(6);
            st.accounts.put(key, a);
            System.out.println("[account] +" + key + " created");
        }
        // accountExist: the account exists now (the app's PasswordFragment reads false as "not created")
        return Json.map("accountExist", true, "password_test", existed ? null : a.password, "phone", phone, "success", true);
    }

    // POST /api/mobile/ForgotPasswordSec {medorgId, phone, token, phonePrefix}
    Object forgotPassword(Call c) {
        String phone = c.need("phone");
        checkPhoneToken(c, phone);
        if (!st.accounts.containsKey(Json.phoneKey(phone)))
            return Json.map("success", false, "message", "Пользователь с таким номером не зарегистрирован");
        return Json.map("code", echo(st.sendCode(phone, "reset")), "success", true);
    }

    // POST /api/Mobile/ConfirmForgotPassword {medorgId, phone, code, token(=prefix)} → the new password
    Object confirmForgotPassword(Call c) {
        String phone = c.need("phone");
        State.Account a = st.accounts.get(Json.phoneKey(phone));
        if (a == null || !st.takeCode(phone, "reset", c.str("code")))
            return Json.map("success", false, "message", "Неверный код подтверждения");
        a.password = Json.digits(6);
        st.tokens.values().removeIf(t -> t.phone.equals(a.phone));
        return Json.map("success", true, "password", a.password);
    }

    // POST /api/Mobile/DeleteUser {medorgId, phone, barcode}
    Object deleteUser(Call c) {
        String phone = c.need("phone");
        if (!st.accounts.containsKey(Json.phoneKey(phone))) return Json.map("success", false, "message", "Пользователь не найден");
        return Json.map("code", echo(st.sendCode(phone, "delete")), "success", true);
    }

    // POST /api/Mobile/ConfirmDeleteUser {medorgId, phone, barcode, code}: 401 = wrong code
    Object confirmDeleteUser(Call c) {
        String phone = c.need("phone");
        if (!st.takeCode(phone, "delete", c.str("code"))) throw new ApiError(401, "Неверный код подтверждения");
        String key = Json.phoneKey(phone);
        st.accounts.remove(key);
        st.tokens.values().removeIf(t -> t.phone.equals(key));
        st.patients.values().removeIf(p -> p.phone.equals(key));
        System.out.println("[account] +" + key + " deleted");
        return Json.map("success", true);
    }

    // POST /api/mobile/SignDocumentSec {medorgId, phone, token}
    Object signDocument(Call c) {
        String phone = c.need("phone");
        checkPhoneToken(c, phone);
        if (!st.accounts.containsKey(Json.phoneKey(phone))) return Json.map("success", false, "message", "Пользователь не найден");
        return Json.map("success", true, "code", echo(st.sendCode(phone, "sign")));
    }

    // POST /api/mobile/SignDocumentConfirmation {medorgId, phone, code}
    Object signDocumentConfirmation(Call c) {
        String phone = c.need("phone"), code = c.str("code");
        if (!st.takeCode(phone, "sign", code)) return Json.map("success", false, "message", "Неверный код подтверждения");
        st.signCodes.put(Json.phoneKey(phone), code.trim());
        return Json.map("success", true);
    }

    // POST /api/printForm/PersonalAgreement (both the Retrofit and the legacy field sets)
    Object personalAgreement(Call c) {
        String surname = c.str("Surname", "surname"), name = c.str("Name", "name"), patronymic = c.str("Patronymic", "patronimic", "patronymic");
        if (surname == null || name == null) throw new ApiError(400, "Укажите фамилию и имя");
        LocalDate born = Json.parseDate(c.str("Birthdate", "bornDate", "birthdate"));
        String sex = c.str("Sex", "sex");
        String html = fill(st.seed.texts.personalAgreement, st.seed,
                "FIO", Json.esc(Json.fio(surname, name, patronymic)),
                "BIRTHDATE", born == null ? "—" : born.format(Json.RU_DATE),
                "SEX", sexText(sex));
        return Json.map("document", Json.map("content", html));
    }

    static String sexText(String sex) {
        if (sex == null || sex.isBlank()) return "—";
        char s = Character.toLowerCase(sex.trim().charAt(0));
        return s == 'м' || s == 'm' || s == '1' ? "мужской" : "женский";
    }

    /** Fills {KEY} placeholders of a template, plus the clinic's own ones and {DATE}. */
    static String fill(String template, Seed seed, String... kv) {
        String s = template.replace("{CLINIC}", Json.esc(seed.clinic.name)).replace("{LEGAL_NAME}", Json.esc(seed.clinic.legalName))
                .replace("{LEGAL_ADDRESS}", Json.esc(seed.clinic.legalAddress)).replace("{DATE}", LocalDate.now().format(Json.RU_DATE))
                .replace("{OGRN}", seed.clinic.ogrn).replace("{PHONES}", Json.esc(seed.clinic.phones).replace("\n", ", "));
        for (int i = 0; i < kv.length; i += 2) s = s.replace("{" + kv[i] + "}", kv[i + 1]);
        return s;
    }

    // ---------------- clinic authorization (§1.13–1.15) ----------------

    // POST api/auth/Registration {ClinicId, BranchId, Patient{PatientId, Phone, Surname, Name, Patronymic, Birthdate, Gender}}
    Object registration(Call c) {
        int clinicId = c.num(0, "ClinicId", "clinicId", "medorgId");
        if (clinicId != st.seed.clinic.medOrgId) throw new ApiError(404, "Клиника " + clinicId + " не найдена");
        var p = c.obj("Patient", "patient");
        if (p == null) throw new ApiError(400, "Не указаны данные пациента (Patient)");
        State.Registration g = new State.Registration();
        g.guid = Json.guid();
        g.clinicId = clinicId;
        g.branchId = c.num(0, "BranchId", "branchId");
        g.patientId = p.has("PatientId") && !p.get("PatientId").isJsonNull() ? p.get("PatientId").getAsInt() : 0;
        g.phone = str(p, "Phone");
        g.surname = str(p, "Surname");
        g.name = str(p, "Name");
        g.patronymic = str(p, "Patronymic");
        g.birthdate = str(p, "Birthdate");
        g.gender = str(p, "Gender");
        if (g.phone == null || !st.accounts.containsKey(Json.phoneKey(g.phone)))
            throw new ApiError(403, "Телефон не зарегистрирован в приложении");
        if (g.surname == null || g.name == null) throw new ApiError(400, "Укажите фамилию и имя пациента");
        g.created = System.currentTimeMillis();
        st.registrations.put(g.guid, g);
        System.out.println("[auth] registration " + g.guid + " for " + g.surname + " " + g.name + " +" + Json.phoneKey(g.phone));
        return Json.map("ActionGUID", g.guid, "patientId", g.patientId, "clinicId", g.clinicId, "phone", g.phone);
    }

    private static String str(com.google.gson.JsonObject o, String key) {
        var e = o.get(key);
        return e == null || e.isJsonNull() || e.getAsString().isBlank() ? null : e.getAsString().trim();
    }

    private State.Registration registrationOf(Call c) {
        String guid = c.str("GUID", "guid", "ActionGUID", "actionGUID");
        State.Registration g = guid == null ? null : st.registrations.get(guid.trim());
        if (g == null) throw new ApiError(404, "Запрос на авторизацию " + guid + " не найден");
        return g;
    }

    // POST api/auth/CurrentRegistration {GUID}: 200 while the result has not been fetched, 410 after, 404 unknown
    Object currentRegistration(Call c) {
        State.Registration g = registrationOf(c);
        Map<String, Object> body = Json.map("GUID", g.guid, "isFinished", g.finished, "isSuccess", g.success);
        return g.delivered ? Reply.json(410, body) : body;
    }

    // POST api/auth/CheckAuthorization {GUID} → {isFinished, isSuccess, message, barcode, ...}
    Object checkAuthorization(Call c) {
        State.Registration g = registrationOf(c);
        if (!g.finished) {
            if (System.currentTimeMillis() - g.created >= st.seed.authorizationDelayMillis || g.checks >= 1) decide(g);
            else g.checks++;
        }
        if (g.finished) g.delivered = true;
        return Json.map("GUID", g.guid, "ActionGUID", g.guid, "isFinished", g.finished, "isSuccess", g.success,
                "message", g.finished ? g.message : "Запрос передан в клинику «" + st.seed.clinic.name + "» и ожидает подтверждения",
                "barcode", g.barcode, "Barcode", g.barcode, "clinicId", g.clinicId, "patientId", g.patientId, "phone", g.phone);
    }

    /** The clinic looks the person up: an existing card (same phone, name, birth date) or a new one. */
    private void decide(State.Registration g) {
        g.finished = true;
        LocalDate born = Json.parseDate(g.birthdate);
        if (born == null || born.isAfter(LocalDate.now()) || born.isBefore(LocalDate.now().minusYears(120))) {
            g.message = "Клиника не подтвердила пациента: неверная дата рождения (" + g.birthdate + ")";
            return;
        }
        String key = Json.phoneKey(g.phone);
        State.Patient p = st.patients.values().stream().filter(x -> x.phone.equals(key) && x.surname.equalsIgnoreCase(g.surname)
                && x.name.equalsIgnoreCase(g.name) && born.format(Json.DATE).equals(x.birthdate)).findFirst().orElse(null);
        if (p == null) p = newPatient(g, key, born);
        g.success = true;
        g.barcode = p.barcode;
        g.message = "Пациент подтверждён клиникой «" + st.seed.clinic.name + "». Номер карты " + p.barcode;
        System.out.println("[auth] registration " + g.guid + " confirmed: barcode " + p.barcode);
    }

    private State.Patient newPatient(State.Registration g, String key, LocalDate born) {
        State.Patient p = new State.Patient();
        p.barcode = st.newBarcode();
        p.phone = key;
        p.surname = g.surname;
        p.name = g.name;
        p.patronymic = g.patronymic;
        p.birthdate = born.format(Json.DATE);
        p.gender = g.gender;
        p.medorgId = g.clinicId;
        p.branchId = g.branchId;
        p.bonusPoints = st.seed.welcomeBonusPoints;
        st.patients.put(p.barcode, p);
        State.Message welcome = st.notify(p.barcode, st.seed.texts.welcomeTitle, fill(st.seed.texts.welcomeText, st.seed, "BARCODE", p.barcode,
                "NAME", Json.fio(p.name, p.patronymic, null)), 100, null);
        welcome.type = 2;
        welcome.allowRecord = true;                                  // the welcome message invites booking
        RecordApi.addClinicHistory(st, p);
        return p;
    }
}
