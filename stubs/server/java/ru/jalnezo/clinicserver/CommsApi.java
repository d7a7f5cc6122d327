// Stand-in for the clinic's server, which cannot be had: api.md §8–§11, messages to the patient
// (made by the other endpoints' events), support tickets with an automatic clinic answer,
// promotions with their content items, and the FAQ.
package ru.jalnezo.clinicserver;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Serves the patient's message, support-ticket, promotion and FAQ calls from the shared in-memory
 * State and its Seed. Each handler first resolves the patient with st.patient or checks the clinic
 * id, then reads or changes State and returns a Json.map view. Messages and ticket messages are
 * looked up only among the caller's barcode, so another patient's id gives a 404 ApiError, and
 * reading or removing a message only sets a flag on it. The message list, ticket list and ticket
 * info calls run st.answerTickets() first, so whatever that adds shows in the same reply.
 * Promotions come from the seed with dates counted from today, and promotion events are only
 * appended to st.events as text.
 */
final class CommsApi {
    private final State st;
    private final Seed seed;

    CommsApi(State st) {
        this.st = st;
        this.seed = st.seed;
    }

    // ---------------- §8 messages ----------------

    /** The app's Message; the creation date goes under its Cyrillic-с key and the Latin one. */
    static Map<String, Object> messageView(State.Message m) {
        return Json.map("id", m.id, "title", m.title, "message", m.text, "\u0441reationDate", m.created, "creationDate", m.created,
                "expiryDate", m.expiry, "type", m.type, "readed", m.readed, "imageExists", m.image != null,
                "objectType", m.objectType, "objectId", m.objectId, "allowRecord", m.allowRecord,
                "recordObjectType", 0, "recordObjectID", 0);
    }

    private State.Message messageOf(Call c, State.Patient p) {
        int id = c.num(0, "messageId", "id");
        return st.messages.stream().filter(m -> m.id == id && m.barcode.equals(p.barcode) && !m.removed).findFirst()
                .orElseThrow(() -> new ApiError(404, "Сообщение " + id + " не найдено"));
    }

    // POST api/notification/GetMessages {medorgId, barcode, phone, messageType, onlyNew}
    Object messages(Call c) {
        State.Patient p = st.patient(c);
        st.answerTickets();
        boolean onlyNew = c.bool("onlyNew");
        return Json.map("messages", st.messages.stream().filter(m -> m.barcode.equals(p.barcode) && !m.removed && !(onlyNew && m.readed))
                .map(CommsApi::messageView).toList());
    }

    // POST api/notification/GetMessage {medorgId, barcode, phone, messageId} → Message with its image
    Object message(Call c) {
        State.Message m = messageOf(c, st.patient(c));
        Map<String, Object> view = messageView(m);
        view.put("image", m.image);
        return view;
    }

    // POST api/notification/MarkAsReaded {medorgId, barcode, phone, messageId}
    Object markMessage(Call c) {
        messageOf(c, st.patient(c)).readed = true;
        return Json.map("success", true);
    }

    // POST api/notification/Remove {medorgId, barcode, phone, messageId}: 200 = removed
    Object removeMessage(Call c) {
        messageOf(c, st.patient(c)).removed = true;
        return Json.map("success", true);
    }

    // POST api/notification/RegisterDevice {appName, medorgId, barcode, phone, token}
    Object registerDevice(Call c) {
        State.Patient p = st.patient(c);
        st.devices.put(p.barcode, c.need("token"));
        return Json.map("success", true);
    }

    // ---------------- §9 tickets ----------------

    static Map<String, Object> dialogView(State.TicketMessage m) {
        return Json.map("messageId", m.messageId, "problemMessageId", m.messageId, "message", m.message, "dateTime", m.dateTime,
                "contentType", m.contentType, "source", m.source, "readed", m.readed);
    }

    static Map<String, Object> ticketView(State.Ticket t) {
        return Json.map("problemId", t.id, "message", t.topic, "dateTime", t.created, "categoryId", t.categoryId,
                "messages", t.messages.stream().map(CommsApi::dialogView).toList(),
                "state", Json.map("stateName", t.stateName, "dateTime", t.created), "medorgId", t.medorgId);
    }

    private State.Ticket ticketOf(Call c, State.Patient p) {
        long id = c.num(0, "problemId");
        State.Ticket t = st.tickets.get(id);
        if (t == null || !t.barcode.equals(p.barcode)) throw new ApiError(404, "Обращение " + id + " не найдено");
        return t;
    }

    private State.TicketMessage dialogOf(Call c, State.Patient p) {
        long id = c.num(0, "problemMessageId", "messageId");
        return st.tickets.values().stream().filter(t -> t.barcode.equals(p.barcode)).flatMap(t -> t.messages.stream())
                .filter(m -> m.messageId == id).findFirst().orElseThrow(() -> new ApiError(404, "Сообщение " + id + " не найдено"));
    }

    // GET /api/feedback/Categories/{MEDORG_ID} → [{id, name}]
    Object categories(Call c) {
        st.checkClinic(c.pathInt("MEDORG_ID"));
        return seed.problemCategories;
    }

    // POST /api/feedback/CreateProblem {medorgId, barcode, phone, categoryId, topic, description} → {problemId}
    Object createProblem(Call c) {
        State.Patient p = st.patient(c);
        int category = c.num(0, "categoryId", "category", "problemCategoryId");
        if (seed.problemCategory(category) == null) throw new ApiError(400, "Неизвестная категория обращения " + category);
        String topic = c.need("topic", "title", "subject", "message");
        String description = c.str("description", "text");
        State.Ticket t = st.newTicket();
        t.barcode = p.barcode;
        t.medorgId = seed.clinic.medOrgId;
        t.categoryId = category;
        t.topic = topic;
        State.TicketMessage first = st.ticketMessage(t, description == null || description.isBlank() ? topic : description, 2, 1, null);
        t.created = first.dateTime;
        System.out.println("[ticket] " + t.id + " " + p.barcode + ": " + topic);
        return Json.map("problemId", t.id, "success", true);
    }

    // POST api/feedback/Problems {medorgId, barcode, phone} → {models:[ProblemInfo]} (also under "problems")
    Object problems(Call c) {
        State.Patient p = st.patient(c);
        st.answerTickets();
        List<Map<String, Object>> list = st.tickets.values().stream().filter(t -> t.barcode.equals(p.barcode))
                .sorted(Comparator.comparingLong((State.Ticket t) -> t.id).reversed()).map(CommsApi::ticketView).toList();
        return Json.map("models", list, "problems", list);
    }

    // POST api/feedback/ProblemInfo {medorgId, barcode, phone, problemId} → ProblemInfo
    Object problem(Call c) {
        State.Patient p = st.patient(c);
        st.answerTickets();
        return ticketView(ticketOf(c, p));
    }

    // POST /api/feedback/AddMessageToProblem {medorgId, barcode, phone, problemId, message, contentType (1 text, 2 image)}
    Object addProblemMessage(Call c) {
        State.Patient p = st.patient(c);
        State.Ticket t = ticketOf(c, p);
        int type = c.num(1, "contentType");
        String text = c.need("message");
        State.TicketMessage m = type == 2 ? st.ticketMessage(t, "Изображение", 2, 2, text) : st.ticketMessage(t, text, 2, 1, null);
        t.stateName = "В работе";
        return Json.map("success", true, "messageId", m.messageId, "problemMessageId", m.messageId, "problemId", t.id);
    }

    // POST api/feedback/MarkMessageAsReaded {medorgId, barcode, phone, problemMessageId}
    Object markProblemMessage(Call c) {
        dialogOf(c, st.patient(c)).readed = true;
        return Json.map("success", true);
    }

    // POST api/feedback/GetMessage {medorgId, barcode, phone, problemMessageId} → MessageDialog with its image
    Object problemMessage(Call c) {
        State.TicketMessage m = dialogOf(c, st.patient(c));
        Map<String, Object> view = dialogView(m);
        view.put("image", m.image);
        view.put("content", m.image);
        return view;
    }

    // ---------------- §10 promotions ----------------

    private Map<String, Object> promotionView(Seed.Promotion p) {
        return Json.map("id", p.id, "promoId", p.id, "medorgId", seed.clinic.medOrgId, "title", p.title, "bannerText", p.bannerText,
                "bannerImage", st.banners.get(p.id), "description", p.description,
                "dateStart", LocalDate.now().withDayOfMonth(1).format(Json.DATE),
                "dateEnd", LocalDate.now().plusDays(p.daysValid).format(Json.DATE),
                "contentItems", p.content.stream().map(i -> Json.map("promoContId", i.promoContId, "title", i.title)).toList());
    }

    private Seed.Promotion promotionOf(Call c) {
        Seed.Promotion p = seed.promotion(c.num(0, "promoId", "id"));
        if (p == null) throw new ApiError(404, "Акция не найдена");
        return p;
    }

    // POST api/promotion/GetAll {medorgId, barcode, phone} → {promotions:[Promotion]}
    Object promotions(Call c) {
        st.checkClinic(c.medorg());
        return Json.map("promotions", seed.promotions.stream().map(this::promotionView).toList());
    }

    // POST api/promotion/GetOne {medorgId, promoId, barcode, phone} → Promotion
    Object promotion(Call c) {
        st.checkClinic(c.medorg());
        return promotionView(promotionOf(c));
    }

    // POST api/promotion/GetContentItem {medorgId, promoContId, barcode, phone} → PromotionContentItem
    Object promotionItem(Call c) {
        st.checkClinic(c.medorg());
        int id = c.num(0, "promoContId");
        for (Seed.Promotion p : seed.promotions)
            for (Seed.PromotionItem i : p.content)
                if (i.promoContId == id) {
                    List<Seed.Service> services = i.serviceIds.stream().map(seed::service).toList();
                    StringBuilder html = new StringBuilder("<h3>").append(Json.esc(i.title)).append("</h3><p>").append(Json.esc(i.text)).append("</p>");
                    for (Seed.Service s : services) html.append("<p>").append(Json.esc(s.name)).append(" — ").append(Json.money(s.price)).append(" ₽</p>");
                    return Json.map("promoContId", i.promoContId, "id", i.promoContId, "promoId", p.id, "title", i.title,
                            "text", i.text, "content", html.toString(), "services", services);
                }
        throw new ApiError(404, "Материал акции " + id + " не найден");
    }

    // POST api/promotion/onShow | onGoRecord | onCreateRecordFromPromotion {medorgId, promoId, barcode, phone, idr}
    Object promotionEvent(Call c) {
        promotionOf(c);
        String kind = c.path.substring(c.path.lastIndexOf('/') + 1);
        st.events.add(kind + " promoId=" + c.str("promoId") + " idr=" + c.str("idr") + " barcode=" + c.barcode());
        return Json.map("success", true);
    }

    // ---------------- §11 FAQ ----------------

    // GET api/faq/{MEDORG_ID} → {categories:[{name, questions:[{question, answer}]}]}
    Object faq(Call c) {
        st.checkClinic(c.pathInt("MEDORG_ID"));
        return Json.map("categories", seed.faq);
    }
}
