// Stand-in for the clinic's server, which cannot be had: the seed data of stubs/server/data/clinic.json
// (clinic, branches, specialties, doctors, services, work schedule, FAQ, promotions, options), read
// once at start. Field names follow the JSON keys the app reads, so most objects are sent as they are.
package ru.jalnezo.clinicserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Seed {
    static final String FILE = "stubs/server/data/clinic.json";

    // rules and timings
    String keyForPhoneConfirmation;
    String phonePrefixForToken;
    boolean echoSmsCodes;
    long authorizationDelayMillis;
    long actionDelayMillis;
    long approveDelayMillis;
    long ticketAnswerDelayMillis;
    int scheduleDays;
    long tokenLifetimeSeconds;
    double cardDiscountPercent;
    int welcomeBonusPoints;

    Clinic clinic;
    List<Branch> branches = new ArrayList<>();
    List<Doctor> doctors = new ArrayList<>();
    List<Service> services = new ArrayList<>();
    List<Worker> workers = new ArrayList<>();
    List<ScheduleRule> schedule = new ArrayList<>();
    List<FaqCategory> faq = new ArrayList<>();
    List<ProblemCategory> problemCategories = new ArrayList<>();
    String ticketAutoAnswer;
    List<Promotion> promotions = new ArrayList<>();
    Map<String, String> options = new LinkedHashMap<>();
    List<HistoryVisit> newPatientHistory = new ArrayList<>();
    Texts texts;
    /** Pages the app's settings link to: path → title. */
    Map<String, String> pages = new LinkedHashMap<>();

    static final class Clinic {
        boolean allowAccess;
        int medOrgId;
        String name, legalName, legalAddress, phones, paymentRulesLink, paymentReturnRulesLink, personPolicyLink,
                privacyPolicyLink, personAgreementLink, userDomain, ogrn, kpp, webSiteLink, telegram, description;
        boolean isAvailableInetReception;
    }

    static final class Branch {
        int branchId;
        String name, town, address, phone, email, description, working;
        double latitude, longitude;
    }

    /** A specialty (the app's DoctorModel). */
    static final class Doctor {
        int id;
        String name;
        boolean recordWithoutTime;
    }

    /** The app's ServiceModel keys, plus kind: 0 both, 1 in the clinic, 2 online. */
    static final class Service {
        int id, doct_id, serv_grp_id;
        String name, code, description;
        int duration;
        String deadline;
        double price;
        int nds, serv_type_id, day_to_prepare;
        String message_to_prepare;
        int kind;
    }

    /** A person (the app's WorkerDataModel / WORKER). */
    static final class Worker {
        int workerId;
        String surname, name, patronimic;
        List<Integer> doctors = new ArrayList<>();
        List<Integer> branchIDs = new ArrayList<>();
        String description, specialization, qualification, workWith;
        boolean workWithAdult, workWithPediatrician, recordPrepaidOnly, remote;
        String workWithPediatricianFrom, workWithPediatricianTo;

        String fio() { return Json.fio(surname, name, patronimic); }
    }

    /** A worker works at a branch on these ISO weekdays (1 = Monday) from begin to end, in slots. */
    static final class ScheduleRule {
        int workerId, branchId;
        List<Integer> weekdays = new ArrayList<>();
        String begin, end;
        int slotMinutes;
    }

    static final class FaqCategory {
        String name;
        List<FaqQuestion> questions = new ArrayList<>();
    }

    static final class FaqQuestion { String question, answer; }

    static final class ProblemCategory { int id; String name; }

    static final class Promotion {
        int id;
        String title, bannerText, description, color;
        int daysValid;
        List<PromotionItem> content = new ArrayList<>();
    }

    static final class PromotionItem {
        int promoContId;
        String title, text;
        List<Integer> serviceIds = new ArrayList<>();
    }

    /** A visit that the clinic's own records hold for a newly confirmed patient. */
    static final class HistoryVisit {
        int daysAgo, workerId, branchId, doctorId;
        String time;
        List<Integer> serviceIds = new ArrayList<>();
        String protocol;
    }

    /** Document templates; {PLACEHOLDERS} are filled in from the state. */
    static final class Texts {
        String personalAgreement, personContract, receipt, welcomeTitle, welcomeText;
    }

    static Seed load() throws IOException {
        Path file = Path.of(FILE);
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { return Json.GSON.fromJson(r, Seed.class); }
        }
        InputStream in = Seed.class.getResourceAsStream("/clinic.json");
        if (in == null) throw new IOException(FILE + " not found (working directory " + Path.of("").toAbsolutePath() + ")");
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) { return Json.GSON.fromJson(r, Seed.class); }
    }

    // ---- lookups ----

    Branch branch(int id) { return branches.stream().filter(b -> b.branchId == id).findFirst().orElse(null); }

    Doctor doctor(int id) { return doctors.stream().filter(d -> d.id == id).findFirst().orElse(null); }

    Service service(int id) { return services.stream().filter(s -> s.id == id).findFirst().orElse(null); }

    Worker worker(int id) { return workers.stream().filter(w -> w.workerId == id).findFirst().orElse(null); }

    Promotion promotion(int id) { return promotions.stream().filter(p -> p.id == id).findFirst().orElse(null); }

    ProblemCategory problemCategory(int id) {
        return problemCategories.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    /** Does a service fit the reception kind (0 = any, 1 = in the clinic, 2 = online)? */
    static boolean fits(Service s, int kind) { return kind == 0 || s.kind == 0 || s.kind == kind; }

    static boolean fits(Worker w, int kind) { return kind != 2 || w.remote; }
}
