// Stand-in for the clinic's server, which cannot be had: api.md §2–§4, the clinic and its branches,
// the mobile options, specialties ("doctors"), doctors ("workers"), services, and the work schedule
// (free days and time cells, from the seed rules minus the cells that records hold).
package ru.jalnezo.clinicserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClinicApi {
    private final State st;
    private final Seed seed;

    ClinicApi(State st) {
        this.st = st;
        this.seed = st.seed;
    }

    // ---------------- §2 clinic, branches, options ----------------

    private Map<String, Object> branchView(Seed.Branch b, Call c) {
        boolean authorized = c.bearer != null && st.patients.values().stream()
                .anyMatch(p -> p.phone.equals(st.tokens.get(c.bearer).phone));
        return Json.map("branchId", b.branchId, "medorgId", seed.clinic.medOrgId, "name", b.name, "town", b.town,
                "address", b.address, "phone", b.phone, "email", b.email, "description", b.description,
                "working", b.working, "working_period", b.working, "latitude", b.latitude, "longitude", b.longitude,
                "yandexMapUrl", "https://yandex.ru/maps/?pt=" + b.longitude + "," + b.latitude + "&z=16&l=map",
                "clinicName", seed.clinic.name, "isAuthorized", authorized);
    }

    private List<Map<String, Object>> branchViews(Call c) {
        return seed.branches.stream().map(b -> branchView(b, c)).toList();
    }

    // GET <a path of the seed's pages>: the clinic's name under the page's title
    Object page(String title) {
        return Reply.html(200, RecordApi.page(title, "<p>" + Json.esc(seed.clinic.name) + "</p>", null));
    }

    // POST /api/Mobile/GetMobileAppData {medOrgId}
    Object mobileAppData(Call c) {
        int id = c.num(0, "medOrgId", "medorgId");
        if (id != seed.clinic.medOrgId) throw new ApiError(404, "Клиника " + id + " не найдена");
        Seed.Clinic k = seed.clinic;
        return Json.map("medOrganizationData", Json.map("allowAccess", k.allowAccess, "medOrgId", k.medOrgId, "name", k.name,
                "legalName", k.legalName, "legalAddress", k.legalAddress, "phones", k.phones,
                "paymentRulesLink", k.paymentRulesLink, "paymentReturnRulesLink", k.paymentReturnRulesLink,
                "personPolicyLink", k.personPolicyLink, "privacyPolicyLink", k.privacyPolicyLink,
                "personAgreementLink", k.personAgreementLink, "userDomain", k.userDomain, "ogrn", k.ogrn, "kpp", k.kpp,
                "webSiteLink", k.webSiteLink, "telegram", k.telegram, "branches", branchViews(c)));
    }

    // POST api/clinics/All | api/clinics/{id} {GUID} → {clinics:[ClinicDataModel]}
    Object clinics(Call c) {
        String id = c.pathParams.get("id");
        if (id != null && !id.equals(String.valueOf(seed.clinic.medOrgId))) throw new ApiError(404, "Клиника " + id + " не найдена");
        Seed.Clinic k = seed.clinic;
        return Json.map("clinics", List.of(Json.map("ClinicId", k.medOrgId, "Name", k.name,
                "IsAvailableInetReception", k.isAvailableInetReception, "ClinicDescription", k.description,
                "LogoString", st.logo, "CardSring", st.card, "Branches", branchViews(c))));
    }

    // POST api/branches/All | api/branches/{id} {GUID} → {branches:[BranchDataModel]}
    Object branches(Call c) {
        String id = c.pathParams.get("id");
        if (id != null && !id.equals(String.valueOf(seed.clinic.medOrgId))) throw new ApiError(404, "Клиника " + id + " не найдена");
        return Json.map("branches", branchViews(c));
    }

    // POST api/system/GetOptions {medorgId} → {medorgId, options:[{name, value}]}
    Object options(Call c) {
        st.checkClinic(c.medorg());
        List<Map<String, Object>> options = new ArrayList<>();
        seed.options.forEach((k, v) -> options.add(Json.map("name", k, "value", v)));
        return Json.map("medorgId", seed.clinic.medOrgId, "options", options);
    }

    // ---------------- §3 specialties, doctors, services ----------------

    private List<Seed.Service> servicesOf(int doctorId, int kind) {
        return seed.services.stream().filter(s -> s.doct_id == doctorId && Seed.fits(s, kind)).toList();
    }

    private String servicesText(Seed.Worker w) {
        StringBuilder b = new StringBuilder();
        for (int d : w.doctors)
            for (Seed.Service s : servicesOf(d, 0)) b.append(s.name).append(" — ").append(Json.money(s.price)).append(" ₽\n");
        return b.toString();
    }

    private Map<String, Object> doctorView(Seed.Doctor d, int kind) {
        return Json.map("id", d.id, "name", d.name, "recordWithoutTime", d.recordWithoutTime, "service", servicesOf(d.id, kind));
    }

    /** The app's WorkerDataModel. */
    private Map<String, Object> workerDataView(Seed.Worker w, int branchId) {
        return Json.map("id", w.workerId, "medorgId", seed.clinic.medOrgId, "workerId", w.workerId,
                "workWithAdult", w.workWithAdult, "workWithPediatrician", w.workWithPediatrician,
                "workWithPediatricianFrom", w.workWithPediatricianFrom, "workWithPediatricianTo", w.workWithPediatricianTo,
                "surname", w.surname, "name", w.name, "patronimic", w.patronimic, "photo", "",
                "doctors", w.doctors.stream().map(seed::doctor).map(d -> doctorView(d, 0)).toList(),
                "description", w.description, "specialization", w.specialization, "qualification", w.qualification,
                "freeDay", st.nearestFreeDay(w.workerId, branchId), "workWith", w.workWith,
                "recordPrepaidOnly", w.recordPrepaidOnly, "branchIDs", w.branchIDs, "services", servicesText(w));
    }

    /** The app's WorkersHTTPLoader.WORKER. */
    private Map<String, Object> workerView(Seed.Worker w, int branchId) {
        return Json.map("id", w.workerId, "name", w.fio(), "photo", "", "desc", w.description,
                "specialization", w.specialization, "qualification", w.qualification, "services", servicesText(w),
                "onlyPrepaid", w.recordPrepaidOnly, "workWithAdult", w.workWithAdult, "workWithPediatrician", w.workWithPediatrician,
                "workWithPediatricianFrom", w.workWithPediatricianFrom, "workWithPediatricianTo", w.workWithPediatricianTo,
                "workWith", w.workWith, "freeDay", st.nearestFreeDay(w.workerId, branchId), "DOCT_IDs", w.doctors);
    }

    private List<Seed.Worker> workersOf(int doctorId, int branchId, int kind) {
        return seed.workers.stream().filter(w -> (doctorId == 0 || w.doctors.contains(doctorId))
                && (branchId == 0 || w.branchIDs.contains(branchId)) && Seed.fits(w, kind)).toList();
    }

    // POST api/workers/List {branchId, medorgId} → {workers:[WorkerDataModel]}
    Object workers(Call c) {
        st.checkClinic(c.medorg());
        int branchId = c.num(0, "branchId");
        return Json.map("workers", workersOf(0, branchId, 0).stream().map(w -> workerDataView(w, branchId)).toList());
    }

    // POST api/workers/ForServices {medorgId, doctId, branchId, receptionKind, services:[id]} → WORKER[]
    Object workersForServices(Call c) {
        st.checkClinic(c.medorg());
        int branchId = c.num(0, "branchId"), kind = c.num(0, "receptionKind"), doctId = c.num(0, "doctId");
        Set<Integer> doctors = new LinkedHashSet<>();
        for (var e : c.arr("services")) {
            Seed.Service s = seed.service(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsInt() : e.getAsInt());
            if (s != null) doctors.add(s.doct_id);
        }
        if (doctors.isEmpty()) doctors.add(doctId);
        return workersOf(0, branchId, kind).stream().filter(w -> doctors.contains(0) || w.doctors.containsAll(doctors))
                .map(w -> workerView(w, branchId)).toList();
    }

    // GET api/doctors/{MEDORG_ID}/{RECEPTION_KIND} and api/doctors/{MEDORG_ID}/branch/{BRA_ID}/{RECEPTION_KIND} → DoctorModel[]
    Object doctors(Call c) {
        st.checkClinic(c.pathInt("MEDORG_ID"));
        int kind = c.pathInt("RECEPTION_KIND"), branchId = c.pathParams.containsKey("BRA_ID") ? c.pathInt("BRA_ID") : 0;
        return seed.doctors.stream().filter(d -> !workersOf(d.id, branchId, kind).isEmpty())
                .filter(d -> kind == 0 || d.recordWithoutTime || !servicesOf(d.id, kind).isEmpty())
                .map(d -> doctorView(d, kind)).toList();
    }

    // GET api/doctors/{MEDORG_ID}/{DOCT_ID}/branches/{RECEPTION_KIND} → branches where the specialty is served
    Object doctorBranches(Call c) {
        st.checkClinic(c.pathInt("MEDORG_ID"));
        int doctorId = c.pathInt("DOCT_ID"), kind = c.pathInt("RECEPTION_KIND");
        return seed.branches.stream().filter(b -> !workersOf(doctorId, b.branchId, kind).isEmpty())
                .map(b -> Json.map("id", b.branchId, "branchId", b.branchId, "name", b.name, "address", b.address,
                        "town", b.town, "phone", b.phone)).toList();
    }

    // GET /api/Web/allService/{MEDORG_ID}/{DOCT_ID}?SOURCE=2&WORK_ID=&RECEPTION_KIND=&BRANCH_ID= → ServiceModel[]
    Object services(Call c) {
        st.checkClinic(c.pathInt("MEDORG_ID"));
        int doctorId = c.pathInt("DOCT_ID"), workerId = c.queryInt("WORK_ID", 0), kind = c.queryInt("RECEPTION_KIND", 0),
                branchId = c.queryInt("BRANCH_ID", 0);
        Seed.Worker w = workerId == 0 ? null : seed.worker(workerId);
        if (workerId != 0 && w == null) throw new ApiError(404, "Врач " + workerId + " не найден");
        return seed.services.stream().filter(s -> (doctorId == 0 || s.doct_id == doctorId) && Seed.fits(s, kind)
                        && (w == null || w.doctors.contains(s.doct_id))
                        && (branchId == 0 || !workersOf(s.doct_id, branchId, kind).isEmpty())).toList();
    }

    // GET api/workers/{MEDORG_ID}/info/{WORK_ID} → WORKER
    Object workerInfo(Call c) {
        st.checkClinic(c.pathInt("MEDORG_ID"));
        Seed.Worker w = seed.worker(c.pathInt("WORK_ID"));
        if (w == null) throw new ApiError(404, "Врач не найден");
        return workerView(w, 0);
    }

    // GET api/workers/{MEDORG_ID}/{BRA_ID}/{DOCT_ID}/{RECEPTION_KIND} → WORKER[]
    Object doctorWorkers(Call c) {
        st.checkClinic(c.pathInt("MEDORG_ID"));
        int branchId = c.pathInt("BRA_ID");
        return workersOf(c.pathInt("DOCT_ID"), branchId, c.pathInt("RECEPTION_KIND")).stream().map(w -> workerView(w, branchId)).toList();
    }

    // ---------------- §4 schedule ----------------

    // GET api/schedule/FreeDays/{MEDORG_ID}/{BRA_ID}/{DOCT_ID}/{WORK_ID}/{RECEPTION_KIND}
    Object freeDays(Call c) {
        st.checkClinic(c.pathInt("MEDORG_ID"));
        int branchId = c.pathInt("BRA_ID"), doctorId = c.pathInt("DOCT_ID"), workerId = c.pathInt("WORK_ID"), kind = c.pathInt("RECEPTION_KIND");
        List<Seed.Worker> workers = workerId != 0 ? (seed.worker(workerId) == null ? List.of() : List.of(seed.worker(workerId)))
                : workersOf(doctorId, branchId, kind);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Seed.Worker w : workers) {
            List<Map<String, Object>> days = st.freeDays(w.workerId, branchId).stream()
                    .map(d -> Json.map("Branch_ID", d[0], "FreeDay", ((LocalDate) d[1]).format(Json.DATE))).toList();
            list.add(Json.map("Work_ID", w.workerId, "WorkingDayList", days));
        }
        return Json.map("WorkerWorkingDaysList", list);
    }

    // POST api/schedule/Times {medorg_id, branch_id, doctor_id, worker_id, reception_kind, date_start, date_end}
    Object times(Call c) {
        int medorgId = c.num(0, "medorg_id", "medorgId");
        st.checkClinic(medorgId);
        int branchId = c.num(0, "branch_id"), doctorId = c.num(0, "doctor_id"), workerId = c.num(0, "worker_id"), kind = c.num(0, "reception_kind");
        LocalDate from = Json.parseDate(c.str("date_start")), to = Json.parseDate(c.str("date_end"));
        if (from == null) return Json.map("success", false, "message", "Не указана дата начала (date_start)");
        if (to == null || to.isBefore(from)) to = from;
        LocalDate last = LocalDate.now().plusDays(seed.scheduleDays - 1);
        if (to.isAfter(last)) to = last;
        List<Seed.Worker> workers;
        if (workerId != 0) {
            Seed.Worker w = seed.worker(workerId);
            if (w == null) return Json.map("success", false, "message", "Врач " + workerId + " не найден");
            workers = List.of(w);
        } else workers = workersOf(doctorId, branchId, kind);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Seed.Worker w : workers) {
            List<Map<String, Object>> schedule = new ArrayList<>();
            int slot = 0;
            for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1))
                for (Seed.ScheduleRule r : st.rules(w.workerId, branchId, day)) {
                    slot = r.slotMinutes;
                    schedule.add(Json.map("sched_id", w.workerId * 100_000 + r.branchId * 1000 + day.getDayOfYear(),
                            "worker_id", w.workerId, "doctor_id", doctorId != 0 ? doctorId : w.doctors.get(0),
                            "date", day.format(Json.DATE), "branch_id", r.branchId, "medorg_id", seed.clinic.medOrgId,
                            "time_begin", r.begin, "time_end", r.end, "cells", st.cells(r, day)));
                }
            out.add(Json.map("work_id", w.workerId, "work_surname", w.surname, "work_name", w.name,
                    "work_patronimic", w.patronimic, "reception_duration", slot, "schedule", schedule));
        }
        return Json.map("success", true, "message", "", "workers", out);
    }
}
