// Stand-in for the app's own REST API (LanteTraApiService): the PIN login, the end program, terms
// and consent, the driver profile, support categories and queries, forget me, the points wallet
// (available vouchers, claim), questionnaires, the vehicle dashboard, sensor orders and tag users.
// State lives under the "app_api" key of the stand-in's seed; every call works on it.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppApiEndpoints {
    static final String VDS = "/vitalitydriveservices/restful-services";
    static final String VB = "/vb_activerewardsintegrationservices/restful-services";
    static final String DS = "/drive-services/rest";
    /** Wrong PINs allowed before an issued PIN is revoked. */
    static final int MAX_PIN_ATTEMPTS = 3;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern ID_AT_END = Pattern.compile(".*/(\\d+)$");

    private final BackendStandIn server;

    private AppApiEndpoints(BackendStandIn server) {
        this.server = server;
    }

    static void register(BackendStandIn s) {
        AppApiEndpoints api = new AppApiEndpoints(s);
        s.register("POST " + VDS + "/pin/request", api::requestPin);
        s.register("POST " + VDS + "/pin/verify", api::verifyPin);
        s.register("POST " + VDS + "/program/end-date", r -> api.withUser(r, api::endProgram));
        s.register("POST " + VDS + "/lead/process", r -> api.withUser(r, api::leadProcess));
        s.register("POST " + VDS + "/consent", r -> api.withUser(r, api::consent));
        s.register("GET " + VDS + "/driver/profile", r -> api.withUser(r, api::driverProfile));
        s.register("POST " + VDS + "/user/forget-me", r -> api.withUser(r, api::forgetMe));
        s.register("GET " + DS + "/support/categories", r -> api.withUser(r, api::categories));
        s.register("POST " + DS + "/support/query", r -> api.withUser(r, api::sendQuery));
        s.register("GET " + VB + "/vouchers/available", r -> api.withUser(r, api::availableVouchers));
        s.register("POST " + DS + "/dashboard/main", r -> api.withUser(r, api::dashboardMain));
        s.register("POST " + DS + "/phone-only/order", r -> api.withUser(r, api::orderSensors));
        s.register("POST " + DS + "/phone-only/tag-user", r -> api.withUser(r, api::setTagUser));
        s.register("GET " + VDS + "/questionnaires", r -> api.withUser(r, api::questionnaires));
        s.register("POST " + VDS + "/vehicle/associate", r -> api.withUser(r, api::associate));
        s.register("GET " + VB + "/rewards/dashboard", r -> api.withUser(r, api::rewardsDashboard));
        s.register("POST /vb_activerewardsintegrationservices/rewards", r -> api.withUser(r, api::activeRewards));
        s.register("POST /vb_activerewardsintegrationservices/vouchers", r -> api.withUser(r, api::rewardVouchers));
        s.register("POST /vb_activerewardsintegrationservices/vouchers/issue", r -> api.withUser(r, api::issueVoucher));
        s.register("POST " + VDS + "/program/end-date/update", r -> api.withUser(r, api::updateEndDate));
        s.register("GET " + VB + "/rewards/summary", r -> api.withUser(r, api::rewardsSummary));
        s.register("GET " + VB + "/history/rewards", r -> api.withUser(r, api::earningHistory));
        s.register("GET " + VB + "/history/vouchers", r -> api.withUser(r, api::voucherHistory));
        s.register("GET " + DS + "/vehicles/filter", r -> api.withUser(r, api::vehicleFilter));
        s.register("GET " + DS + "/ph-event-point-history", r -> api.withUser(r, api::pointsHistory));
        s.register("GET " + VDS + "/driving-app/weekly-points", r -> api.withUser(r, api::weeklyPoints));
        s.register("POST " + VDS + "/driving-app/dashboard", r -> api.withUser(r, api::drivingAppDashboard));
        // Paths that end in an id: the router matches whole paths, so each id in the seed gets
        // its own registration.
        for (JsonElement voucher : api.root().getAsJsonArray("vouchers")) {
            int cd = voucher.getAsJsonObject().get("voucherCd").getAsInt();
            s.register("POST " + VB + "/vouchers/" + cd, r -> api.withUser(r, api::claimVoucher));
        }
        for (JsonElement questionnaire : api.root().getAsJsonArray("questionnaires")) {
            int cd = questionnaire.getAsJsonObject().get("questionnaireCd").getAsInt();
            s.register("GET " + VDS + "/questionnaires/new/" + cd, r -> api.withUser(r, api::newQuestionnaire));
            // The app asks for a completed questionnaire by its number (QuestionnaireFinishClickListener).
            int no = questionnaire.getAsJsonObject().get("questionnaireNo").getAsInt();
            s.register("GET " + VDS + "/questionnaires/completed/" + no, r -> api.withUser(r, api::completedQuestionnaire));
            s.register("POST " + VDS + "/questionnaires/" + cd, r -> api.withUser(r, api::sendAnswers));
        }
    }

    interface UserEndpoint {
        BackendStandIn.Reply handle(BackendStandIn.Request request, JsonObject user);
    }

    private JsonObject root() {
        return server.state.getAsJsonObject("app_api");
    }

    // ---- errors and auth

    static BackendStandIn.Reply fail(int status, String code, String message) {
        JsonObject errorMessage = new JsonObject();
        errorMessage.addProperty("code", code);
        errorMessage.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("errorMessage", errorMessage);
        return new BackendStandIn.Reply(status, body);
    }

    static BackendStandIn.Reply ok(JsonElement result) {
        JsonObject body = new JsonObject();
        body.add("result", result);
        return new BackendStandIn.Reply(200, body);
    }

    /** An empty 200 answer, as the calls without data send. */
    static BackendStandIn.Reply empty() {
        return new BackendStandIn.Reply(200, null);
    }

    /** The user and password of a Basic Authorization header, or null. */
    static String[] basic(BackendStandIn.Request request) {
        String header = request.header("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private boolean isAppClient(BackendStandIn.Request request) {
        String[] credentials = basic(request);
        JsonObject auth = root().getAsJsonObject("basic_auth");
        return credentials != null && credentials[0].equals(auth.get("username").getAsString())
                && credentials[1].equals(auth.get("password").getAsString());
    }

    /** Runs the endpoint for the user whose app user id and token the request carries. */
    private BackendStandIn.Reply withUser(BackendStandIn.Request request, UserEndpoint endpoint) {
        String[] credentials = basic(request);
        if (credentials == null) {
            return fail(401, "UNAUTHORIZED", "Missing credentials");
        }
        JsonElement sessionUser = root().getAsJsonObject("sessions").get(credentials[1]);
        if (sessionUser == null || !sessionUser.getAsString().equals(credentials[0])) {
            return fail(401, "UNAUTHORIZED", "Invalid or expired session");
        }
        JsonObject user = userBy("appUserId", credentials[0]);
        if (user == null) {
            return fail(401, "UNAUTHORIZED", "Unknown user");
        }
        return endpoint.handle(request, user);
    }

    private JsonObject userBy(String field, String value) {
        for (JsonElement element : root().getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.has(field) && user.get(field).getAsString().equals(value)) {
                return user;
            }
        }
        return null;
    }

    static JsonObject body(BackendStandIn.Request request) {
        if (request.body == null || request.body.trim().isEmpty()) {
            return new JsonObject();
        }
        JsonElement parsed = JsonParser.parseString(request.body);
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
    }

    static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static String queryParameter(BackendStandIn.Request request, String name, String fallback) {
        if (request.query != null) {
            for (String pair : request.query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return fallback;
    }

    static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private int nextNumber(String counter) {
        int next = root().has(counter) ? root().get(counter).getAsInt() + 1 : 1;
        root().addProperty(counter, next);
        return next;
    }

    static int idAtEnd(BackendStandIn.Request request) {
        Matcher matcher = ID_AT_END.matcher(request.path);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("no id in " + request.path);
        }
        return Integer.parseInt(matcher.group(1));
    }

    // ---- login

    /** Issues a PIN to a known phone number; the phone gets it by SMS (here: kept in issued_pins). */
    BackendStandIn.Reply requestPin(BackendStandIn.Request request) {
        if (!isAppClient(request)) {
            return fail(401, "UNAUTHORIZED", "Invalid client credentials");
        }
        String phone = text(body(request), "cellPhoneNumber");
        if (phone == null || userBy("cellphoneNumber", phone) == null) {
            return fail(404, "NOT_FOUND", "No policy found for this mobile number");
        }
        JsonObject issued = new JsonObject();
        issued.addProperty("pin", String.format(Locale.US, "%04d", RANDOM.nextInt(10000)));
        issued.addProperty("attempts", 0);
        // The SMS is written in the language of the app that asked (its lang query).
        issued.addProperty("language", queryParameter(request, "lang", null));
        root().getAsJsonObject("issued_pins").add(phone, issued);
        return empty();
    }

    /** Checks the PIN issued to the phone; a right PIN opens a session and is used up. */
    BackendStandIn.Reply verifyPin(BackendStandIn.Request request) {
        if (!isAppClient(request)) {
            return fail(401, "UNAUTHORIZED", "Invalid client credentials");
        }
        JsonObject body = body(request);
        String phone = text(body, "cellPhoneNumber");
        JsonObject pins = root().getAsJsonObject("issued_pins");
        if (phone == null || !pins.has(phone)) {
            return fail(400, "NO_PIN", "Request a PIN first");
        }
        JsonObject issued = pins.getAsJsonObject(phone);
        if (!issued.get("pin").getAsString().equals(text(body, "pin"))) {
            int attempts = issued.get("attempts").getAsInt() + 1;
            issued.addProperty("attempts", attempts);
            if (attempts >= MAX_PIN_ATTEMPTS) {
                pins.remove(phone);
                return fail(401, "PIN_REVOKED", "Too many wrong PINs; request a new PIN");
            }
            return fail(401, "WRONG_PIN", "The PIN is not correct");
        }
        pins.remove(phone);
        JsonObject user = userBy("cellphoneNumber", phone);
        String token = UUID.randomUUID().toString();
        String authCode = UUID.randomUUID().toString();
        root().getAsJsonObject("sessions").addProperty(token, user.get("appUserId").getAsString());
        root().getAsJsonObject("auth_codes").addProperty(authCode, user.get("userId").getAsString());
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.addProperty("appUserId", user.get("appUserId").getAsString());
        result.addProperty("userId", user.get("userId").getAsString());
        result.addProperty("authCode", authCode);
        return ok(result);
    }

    // ---- program, terms, consent, profile

    BackendStandIn.Reply endProgram(BackendStandIn.Request request, JsonObject user) {
        JsonObject result = new JsonObject();
        for (String field : new String[]{"driverType", "programStatus", "programType", "tagStatus"}) {
            result.add(field, user.get(field));
        }
        return ok(result);
    }

    BackendStandIn.Reply leadProcess(BackendStandIn.Request request, JsonObject user) {
        JsonElement processLead = body(request).get("processLead");
        if (processLead == null) {
            return fail(400, "BAD_REQUEST", "processLead is required");
        }
        user.addProperty("leadProcessed", processLead.getAsBoolean());
        return empty();
    }

    BackendStandIn.Reply consent(BackendStandIn.Request request, JsonObject user) {
        JsonObject body = body(request);
        String type = text(body, "consentType");
        if (type == null || !body.has("consentInd")) {
            return fail(400, "BAD_REQUEST", "consentType and consentInd are required");
        }
        user.getAsJsonObject("consents").addProperty(type, body.get("consentInd").getAsBoolean());
        return empty();
    }

    BackendStandIn.Reply driverProfile(BackendStandIn.Request request, JsonObject user) {
        JsonObject result = new JsonObject();
        for (String field : new String[]{"cellphoneNumber", "firstName", "lastName", "programEndDate",
                "sensorStatus", "sensorStatusDescr", "serialNumber", "vehicleRegNumber"}) {
            if (user.has(field)) {
                result.add(field, user.get(field));
            }
        }
        return ok(result);
    }

    /** Deletes what the server holds about the user and ends every session of the user. */
    BackendStandIn.Reply forgetMe(BackendStandIn.Request request, JsonObject user) {
        String appUserId = user.get("appUserId").getAsString();
        JsonObject sessions = root().getAsJsonObject("sessions");
        for (Map.Entry<String, JsonElement> session : sessions.deepCopy().entrySet()) {
            if (session.getValue().getAsString().equals(appUserId)) {
                sessions.remove(session.getKey());
            }
        }
        user.add("consents", new JsonObject());
        user.add("queries", new JsonArray());
        user.add("answers", new JsonObject());
        user.add("claimedVouchers", new JsonArray());
        user.addProperty("forgotten", true);
        return empty();
    }

    // ---- support

    BackendStandIn.Reply categories(BackendStandIn.Request request, JsonObject user) {
        return ok(root().getAsJsonArray("categories").deepCopy());
    }

    BackendStandIn.Reply sendQuery(BackendStandIn.Request request, JsonObject user) {
        JsonObject body = body(request);
        String query = text(body, "query");
        JsonElement cd = body.get("clientEnquiryCd");
        boolean known = false;
        for (JsonElement category : root().getAsJsonArray("categories")) {
            known |= cd != null && category.getAsJsonObject().get("clientEnquiryCd").getAsInt() == cd.getAsInt();
        }
        if (!known || query == null || query.trim().isEmpty()) {
            return fail(400, "BAD_REQUEST", "A known category and a query text are required");
        }
        String refNo = String.format(Locale.US, "Q%06d", nextNumber("query_counter"));
        JsonObject stored = body.deepCopy();
        stored.addProperty("queryRefNo", refNo);
        // Support answers in the language the app asked in (its lang query).
        stored.addProperty("language", queryParameter(request, "lang", null));
        user.getAsJsonArray("queries").add(stored);
        JsonObject result = new JsonObject();
        result.addProperty("queryRefNo", refNo);
        return ok(result);
    }

    // ---- wallet

    BackendStandIn.Reply availableVouchers(BackendStandIn.Request request, JsonObject user) {
        int balance = user.get("pointsBalance").getAsInt();
        JsonArray vouchers = new JsonArray();
        for (JsonElement element : root().getAsJsonArray("vouchers")) {
            JsonObject voucher = element.getAsJsonObject().deepCopy();
            voucher.addProperty("selectable", voucher.get("amount").getAsInt() <= balance);
            vouchers.add(voucher);
        }
        JsonObject body = new JsonObject();
        body.addProperty("currentBalance", balance);
        addExpiring(body, user);
        body.add("vouchers", vouchers);
        return new BackendStandIn.Reply(200, body);
    }

    /** Buys the voucher with points: the balance goes down by its amount. */
    BackendStandIn.Reply claimVoucher(BackendStandIn.Request request, JsonObject user) {
        int voucherCd = idAtEnd(request);
        JsonObject voucher = null;
        for (JsonElement element : root().getAsJsonArray("vouchers")) {
            if (element.getAsJsonObject().get("voucherCd").getAsInt() == voucherCd) {
                voucher = element.getAsJsonObject();
            }
        }
        if (voucher == null) {
            return fail(404, "NOT_FOUND", "No such voucher");
        }
        int balance = user.get("pointsBalance").getAsInt();
        int amount = voucher.get("amount").getAsInt();
        if (amount > balance) {
            return fail(400, "INSUFFICIENT_POINTS", "Not enough points for this voucher");
        }
        user.addProperty("pointsBalance", balance - amount);
        JsonObject claimed = voucher.deepCopy();
        claimed.addProperty("voucherNo", nextNumber("voucher_counter"));
        claimed.addProperty("serialNo", String.format(Locale.US, "%012d", Math.abs(RANDOM.nextLong() % 1000000000000L)));
        Date now = new Date();
        claimed.addProperty("dateClaimed", iso(now));
        claimed.addProperty("expiryDate", iso(new Date(now.getTime() + 90L * 24 * 3600 * 1000)));
        claimed.addProperty("isEmpty", false);
        user.getAsJsonArray("claimedVouchers").add(claimed);
        return new BackendStandIn.Reply(200, claimed);
    }

    // ---- vehicles and sensors

    BackendStandIn.Reply dashboardMain(BackendStandIn.Request request, JsonObject user) {
        JsonObject result = new JsonObject();
        result.add("programStartDate", user.get("programStartDate"));
        result.add("driverType", user.get("driverType"));
        result.addProperty("rewardsAvailableInd", user.get("pointsBalance").getAsInt() > 0);
        result.addProperty("canLinkSensor", user.get("tagUser").getAsBoolean());
        result.add("canOrderSensor", user.get("canOrderSensor"));
        result.add("tagStatus", user.get("tagStatus"));
        return ok(result);
    }

    /** Orders a sensor: once per user. */
    BackendStandIn.Reply orderSensors(BackendStandIn.Request request, JsonObject user) {
        if (!user.get("canOrderSensor").getAsBoolean()) {
            return fail(400, "ALREADY_ORDERED", "A sensor has already been ordered");
        }
        user.addProperty("canOrderSensor", false);
        user.addProperty("tagStatus", "ORDERED");
        JsonObject order = new JsonObject();
        order.addProperty("description", "Sensor ordered for " + user.get("vehicleRegNumber").getAsString());
        order.addProperty("sensorOrdered", true);
        JsonArray body = new JsonArray();
        body.add(order);
        return new BackendStandIn.Reply(200, body);
    }

    BackendStandIn.Reply setTagUser(BackendStandIn.Request request, JsonObject user) {
        JsonElement tagUser = body(request).get("tagUser");
        user.addProperty("tagUser", tagUser == null || tagUser.getAsBoolean());
        return empty();
    }

    BackendStandIn.Reply associate(BackendStandIn.Request request, JsonObject user) {
        String mac = text(body(request), "tagMacAddress");
        if (mac == null || !mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            return fail(400, "BAD_REQUEST", "A tag MAC address is required");
        }
        for (JsonElement other : root().getAsJsonArray("users")) {
            JsonObject o = other.getAsJsonObject();
            if (o != user && mac.equalsIgnoreCase(text(o, "tagMacAddress"))) {
                return fail(409, "TAG_IN_USE", "This tag is linked to another user");
            }
        }
        user.addProperty("tagMacAddress", mac);
        user.addProperty("tagStatus", "LINKED");
        return empty();
    }

    // ---- questionnaires

    private JsonObject questionnaire(int cd) {
        for (JsonElement element : root().getAsJsonArray("questionnaires")) {
            if (element.getAsJsonObject().get("questionnaireCd").getAsInt() == cd) {
                return element.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("no questionnaire " + cd);
    }

    /** The questionnaire as the app sees it: without the right answers, with the user's state. */
    private JsonObject served(JsonObject questionnaire, JsonObject user, boolean withUsersAnswers) {
        JsonObject copy = questionnaire.deepCopy();
        String cd = copy.get("questionnaireCd").getAsString();
        JsonObject answered = user.getAsJsonObject("answers").getAsJsonObject(cd);
        copy.addProperty("completed", answered != null);
        if (answered != null) {
            copy.add("score", answered.get("score"));
        }
        for (JsonElement q : copy.getAsJsonArray("questions")) {
            JsonObject question = q.getAsJsonObject();
            JsonArray correct = question.remove("correct").getAsJsonArray();
            if (withUsersAnswers && answered != null) {
                question.add("usersAnswers", answered.getAsJsonObject("byQuestion").get(question.get("questionCd").getAsString()));
                // Once answered, the review shows the right answers too.
                JsonArray correctAnswers = new JsonArray();
                for (JsonElement answer : question.getAsJsonArray("answers")) {
                    if (correct.contains(answer.getAsJsonObject().get("answerCd"))) {
                        correctAnswers.add(answer.deepCopy());
                    }
                }
                question.add("correctAnswers", correctAnswers);
            }
        }
        return copy;
    }

    BackendStandIn.Reply questionnaires(BackendStandIn.Request request, JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement element : root().getAsJsonArray("questionnaires")) {
            JsonObject served = served(element.getAsJsonObject(), user, false);
            served.remove("questions");
            list.add(served);
        }
        return new BackendStandIn.Reply(200, list);
    }

    BackendStandIn.Reply newQuestionnaire(BackendStandIn.Request request, JsonObject user) {
        return new BackendStandIn.Reply(200, served(questionnaire(idAtEnd(request)), user, false));
    }

    BackendStandIn.Reply completedQuestionnaire(BackendStandIn.Request request, JsonObject user) {
        int no = idAtEnd(request);
        int cd = 0;
        for (JsonElement element : root().getAsJsonArray("questionnaires")) {
            if (element.getAsJsonObject().get("questionnaireNo").getAsInt() == no) {
                cd = element.getAsJsonObject().get("questionnaireCd").getAsInt();
            }
        }
        if (!user.getAsJsonObject("answers").has(String.valueOf(cd))) {
            return fail(404, "NOT_COMPLETED", "This questionnaire has not been completed");
        }
        return new BackendStandIn.Reply(200, served(questionnaire(cd), user, true));
    }

    /** Scores the answers: one point per question answered with exactly its right answers. */
    BackendStandIn.Reply sendAnswers(BackendStandIn.Request request, JsonObject user) {
        int cd = idAtEnd(request);
        JsonObject questionnaire = questionnaire(cd);
        JsonArray sent = JsonParser.parseString(request.body).getAsJsonArray();
        JsonObject byQuestion = new JsonObject();
        for (JsonElement element : sent) {
            JsonObject answer = element.getAsJsonObject();
            byQuestion.add(answer.get("questionCd").getAsString(), answer.get("answers"));
        }
        int userScore = 0;
        JsonArray questions = questionnaire.getAsJsonArray("questions");
        for (JsonElement q : questions) {
            JsonObject question = q.getAsJsonObject();
            JsonElement given = byQuestion.get(question.get("questionCd").getAsString());
            java.util.Set<Integer> givenCds = new java.util.HashSet<>();
            if (given != null) {
                for (JsonElement a : given.getAsJsonArray()) {
                    givenCds.add(a.getAsJsonObject().get("answerCd").getAsInt());
                }
            }
            java.util.Set<Integer> right = new java.util.HashSet<>();
            for (JsonElement a : question.getAsJsonArray("correct")) {
                right.add(a.getAsInt());
            }
            if (right.equals(givenCds)) {
                userScore++;
            }
        }
        JsonObject score = new JsonObject();
        score.addProperty("userScore", userScore);
        score.addProperty("maxScore", questions.size());
        JsonObject answered = new JsonObject();
        answered.add("byQuestion", byQuestion);
        answered.add("score", score);
        user.getAsJsonObject("answers").add(String.valueOf(cd), answered);
        return new BackendStandIn.Reply(200, served(questionnaire, user, true));
    }

    // ---- rewards: earned points, spent points, history

    private static int sum(JsonArray items, String field) {
        int total = 0;
        for (JsonElement item : items) {
            total += item.getAsJsonObject().get(field).getAsInt();
        }
        return total;
    }

    /** The user's points that lapse on a date ("expirations"): those already lapsed, or those still to lapse. */
    private static JsonArray expirations(JsonObject user, boolean lapsed) {
        JsonArray list = new JsonArray();
        String now = iso(new Date());
        for (JsonElement element : user.getAsJsonArray("expirations")) {
            if ((element.getAsJsonObject().get("date").getAsString().compareTo(now) <= 0) == lapsed) {
                list.add(element);
            }
        }
        return list;
    }

    /** The next points to lapse (no more than the balance) and their date; 0 and no date when none will. */
    private static void addExpiring(JsonObject body, JsonObject user) {
        JsonObject next = null;
        for (JsonElement element : expirations(user, false)) {
            if (next == null || element.getAsJsonObject().get("date").getAsString().compareTo(next.get("date").getAsString()) < 0) {
                next = element.getAsJsonObject();
            }
        }
        body.addProperty("expiringBalance", next == null ? 0 : Math.min(next.get("amount").getAsInt(), user.get("pointsBalance").getAsInt()));
        if (next != null) {
            body.add("expiringBalanceDate", next.get("date"));
        }
    }

    BackendStandIn.Reply rewardsDashboard(BackendStandIn.Request request, JsonObject user) {
        int earned = sum(user.getAsJsonArray("earnings"), "amount");
        JsonArray tiers = new JsonArray();
        for (JsonElement element : root().getAsJsonArray("reward_tiers")) {
            JsonObject tier = element.getAsJsonObject().deepCopy();
            tier.addProperty("achieved", earned >= tier.get("min").getAsInt());
            tiers.add(tier);
        }
        JsonObject body = new JsonObject();
        body.add("currentBalance", user.get("pointsBalance"));
        addExpiring(body, user);
        body.add("achievableRewards", tiers);
        body.add("claimedVouchers", user.getAsJsonArray("claimedVouchers").deepCopy());
        return new BackendStandIn.Reply(200, body);
    }

    BackendStandIn.Reply rewardsSummary(BackendStandIn.Request request, JsonObject user) {
        JsonArray earnings = user.getAsJsonArray("earnings");
        JsonObject body = new JsonObject();
        body.addProperty("totalEarned", sum(earnings, "amount"));
        body.add("summaryFromDate", earnings.size() == 0 ? user.get("programStartDate")
                : earnings.get(0).getAsJsonObject().get("date"));
        body.add("currentBalance", user.get("pointsBalance"));
        body.addProperty("totalSpent", sum(user.getAsJsonArray("claimedVouchers"), "amount"));
        body.addProperty("expiredBalance", sum(expirations(user, true), "amount"));
        return new BackendStandIn.Reply(200, body);
    }

    /** Points earned and points lapsed, grouped by calendar month (dates are ISO, so the month is the first 7 chars). */
    BackendStandIn.Reply earningHistory(BackendStandIn.Request request, JsonObject user) {
        Map<String, JsonObject> months = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
        for (JsonElement element : user.getAsJsonArray("earnings")) {
            JsonObject earning = element.getAsJsonObject();
            JsonObject month = months.computeIfAbsent(earning.get("date").getAsString().substring(0, 7), this::emptyMonth);
            JsonObject reward = new JsonObject();
            reward.addProperty("amount", earning.get("amount").getAsInt());
            reward.add("startDate", earning.get("date"));
            month.getAsJsonArray("rewards").add(reward);
            month.addProperty("totalRewards", month.get("totalRewards").getAsInt() + earning.get("amount").getAsInt());
        }
        for (JsonElement element : expirations(user, true)) {
            JsonObject lapsed = element.getAsJsonObject();
            JsonObject expired = new JsonObject();
            expired.add("expiredDate", lapsed.get("date"));
            expired.add("amount", lapsed.get("amount"));
            months.computeIfAbsent(lapsed.get("date").getAsString().substring(0, 7), this::emptyMonth).getAsJsonArray("expired").add(expired);
        }
        JsonArray list = new JsonArray();
        months.values().forEach(list::add);
        JsonObject body = new JsonObject();
        body.add("monthlyRewards", list);
        return new BackendStandIn.Reply(200, body);
    }

    private JsonObject emptyMonth(String yearMonth) {
        JsonObject month = new JsonObject();
        month.addProperty("startDate", yearMonth + "-01T00:00:00Z");
        java.time.YearMonth ym = java.time.YearMonth.parse(yearMonth);
        month.addProperty("endDate", ym.atEndOfMonth() + "T23:59:59Z");
        month.addProperty("totalRewards", 0);
        month.add("rewards", new JsonArray());
        month.add("expired", new JsonArray());
        month.add("vouchers", new JsonArray());
        return month;
    }

    /** Vouchers bought, by month, with the points balance before and after the month. */
    BackendStandIn.Reply voucherHistory(BackendStandIn.Request request, JsonObject user) {
        // Every change of the balance in date order: earnings add, claims subtract.
        java.util.TreeMap<String, Integer> changes = new java.util.TreeMap<>();
        for (JsonElement e : user.getAsJsonArray("earnings")) {
            changes.merge(e.getAsJsonObject().get("date").getAsString(), e.getAsJsonObject().get("amount").getAsInt(), Integer::sum);
        }
        for (JsonElement c : user.getAsJsonArray("claimedVouchers")) {
            changes.merge(c.getAsJsonObject().get("dateClaimed").getAsString(), -c.getAsJsonObject().get("amount").getAsInt(), Integer::sum);
        }
        Map<String, JsonObject> months = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
        for (JsonElement c : user.getAsJsonArray("claimedVouchers")) {
            String ym = c.getAsJsonObject().get("dateClaimed").getAsString().substring(0, 7);
            months.computeIfAbsent(ym, this::emptyMonth).getAsJsonArray("vouchers").add(c.deepCopy());
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> month : months.entrySet()) {
            int opening = 0;
            int closing = 0;
            for (Map.Entry<String, Integer> change : changes.entrySet()) {
                String ym = change.getKey().substring(0, 7);
                if (ym.compareTo(month.getKey()) < 0) {
                    opening += change.getValue();
                }
                if (ym.compareTo(month.getKey()) <= 0) {
                    closing += change.getValue();
                }
            }
            JsonObject entry = month.getValue();
            entry.remove("rewards");
            entry.remove("expired");
            entry.remove("totalRewards");
            entry.addProperty("openingBalance", opening);
            entry.addProperty("closingBalance", closing);
            list.add(entry);
        }
        JsonObject body = new JsonObject();
        body.add("monthlyVouchers", list);
        return new BackendStandIn.Reply(200, body);
    }

    // ---- plan members, vehicles and weekly points

    /** The user and, for a plan holder, every driver of the same plan. */
    private JsonArray planMembers(JsonObject user) {
        JsonArray members = new JsonArray();
        boolean holder = user.get("driverType").getAsString().startsWith("PLANHOLDER");
        for (JsonElement element : root().getAsJsonArray("users")) {
            JsonObject other = element.getAsJsonObject();
            if (other == user || (holder && other.get("planId").getAsString().equals(user.get("planId").getAsString()))) {
                members.add(other);
            }
        }
        return members;
    }

    BackendStandIn.Reply vehicleFilter(BackendStandIn.Request request, JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement element : planMembers(user)) {
            JsonObject member = element.getAsJsonObject();
            JsonObject filter = new JsonObject();
            filter.addProperty("userId", member.get("userId").getAsInt());
            filter.addProperty("name", member.get("firstName").getAsString() + " " + member.get("lastName").getAsString());
            filter.add("vehicles", member.getAsJsonArray("vehicles").deepCopy());
            list.add(filter);
        }
        return new BackendStandIn.Reply(200, list);
    }

    /** Each week of the plan with the points of every member that drove in it. */
    BackendStandIn.Reply pointsHistory(BackendStandIn.Request request, JsonObject user) {
        Map<String, JsonObject> weeks = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
        for (JsonElement element : planMembers(user)) {
            JsonObject member = element.getAsJsonObject();
            for (JsonElement w : member.getAsJsonArray("weeklyPoints")) {
                JsonObject weekly = w.getAsJsonObject();
                JsonObject week = weeks.computeIfAbsent(weekly.get("cycleStartDate").getAsString(), start -> {
                    JsonObject created = new JsonObject();
                    created.addProperty("startDate", start);
                    created.add("endDate", weekly.get("cycleEndDate"));
                    created.add("drivers", new JsonArray());
                    return created;
                });
                JsonObject driver = new JsonObject();
                driver.addProperty("name", member.get("firstName").getAsString() + " " + member.get("lastName").getAsString());
                driver.add("type", member.get("driverType"));
                driver.add("points", weekly.get("points"));
                driver.add("maxPoints", weekly.get("maxPoints"));
                week.getAsJsonArray("drivers").add(driver);
            }
        }
        JsonArray list = new JsonArray();
        weeks.values().forEach(list::add);
        JsonObject body = new JsonObject();
        body.add("weeks", list);
        return new BackendStandIn.Reply(200, body);
    }

    BackendStandIn.Reply weeklyPoints(BackendStandIn.Request request, JsonObject user) {
        return ok(user.getAsJsonArray("weeklyPoints").deepCopy());
    }

    /** Points of the weeks since filterFrom and the status they reach. */
    BackendStandIn.Reply drivingAppDashboard(BackendStandIn.Request request, JsonObject user) {
        String from = text(body(request), "filterFrom");
        int points = 0;
        int max = 0;
        for (JsonElement w : user.getAsJsonArray("weeklyPoints")) {
            JsonObject weekly = w.getAsJsonObject();
            if (from == null || weekly.get("cycleStartDate").getAsString().compareTo(from) >= 0) {
                points += weekly.get("points").getAsInt();
                max += weekly.get("maxPoints").getAsInt();
            }
        }
        JsonObject status = null;
        JsonObject next = null;
        for (JsonElement element : root().getAsJsonArray("statuses")) {
            JsonObject candidate = element.getAsJsonObject();
            if (points >= candidate.get("minPoints").getAsInt()) {
                status = candidate;
            } else if (next == null) {
                next = candidate;
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("currDrivingBehaviourPts", points);
        body.addProperty("maxDrivingBehaviourPts", max);
        body.addProperty("currVitaDrivePts", points);
        body.addProperty("maxVitaDrivePts", max);
        body.addProperty("totalDrivingScore", points);
        body.addProperty("maxDrivingScore", max);
        body.addProperty("currentDate", iso(new Date()));
        body.add("programStatusCd", status.get("cd"));
        body.add("programStatusDescr", status.get("descr"));
        if (next != null) {
            body.add("nextStatusCd", next.get("cd"));
            body.add("nextStatusDescr", next.get("descr"));
            body.addProperty("pointsToNextStatus", next.get("minPoints").getAsInt() - points);
        }
        return new BackendStandIn.Reply(200, body);
    }

    // ---- active rewards: a reward earned by a goal is turned into one voucher of its choice

    // The codes the app's RewardsAdapter takes as row types: 5 an unclaimed reward, 7 an issued one.
    static final int REWARD_AVAILABLE = 5;
    static final int REWARD_ISSUED = 7;

    BackendStandIn.Reply activeRewards(BackendStandIn.Request request, JsonObject user) {
        JsonObject program = new JsonObject();
        program.add("programNo", user.get("programNo"));
        program.add("current", user.getAsJsonArray("activeRewards").deepCopy());
        JsonArray result = new JsonArray();
        result.add(program);
        return ok(result);
    }

    private JsonObject activeReward(JsonObject user, JsonElement rewardNo) {
        for (JsonElement element : user.getAsJsonArray("activeRewards")) {
            if (rewardNo != null && element.getAsJsonObject().get("rewardNo").getAsInt() == rewardNo.getAsInt()) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The vouchers a still-available reward can be turned into. */
    BackendStandIn.Reply rewardVouchers(BackendStandIn.Request request, JsonObject user) {
        JsonObject reward = activeReward(user, body(request).get("rewardNo"));
        if (reward == null) {
            return fail(404, "NOT_FOUND", "No such reward");
        }
        if (reward.get("statusCd").getAsInt() != REWARD_AVAILABLE) {
            return fail(400, "ALREADY_ISSUED", "A voucher has already been issued for this reward");
        }
        return ok(root().getAsJsonArray("reward_vouchers").deepCopy());
    }

    /** Issues the chosen voucher for the reward; a reward gives one voucher only, up to its expiry date. */
    BackendStandIn.Reply issueVoucher(BackendStandIn.Request request, JsonObject user) {
        JsonObject body = body(request);
        JsonObject reward = activeReward(user, body.get("rewardNo"));
        if (reward == null) {
            return fail(404, "NOT_FOUND", "No such reward");
        }
        if (reward.get("statusCd").getAsInt() != REWARD_AVAILABLE) {
            return fail(400, "ALREADY_ISSUED", "A voucher has already been issued for this reward");
        }
        if (reward.get("expiryDate").getAsString().compareTo(java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString()) < 0) {
            return fail(400, "REWARD_EXPIRED", "The reward expired on " + reward.get("expiryDate").getAsString());
        }
        JsonObject chosen = null;
        for (JsonElement element : root().getAsJsonArray("reward_vouchers")) {
            if (body.has("voucherCd") && element.getAsJsonObject().get("voucherCd").getAsInt() == body.get("voucherCd").getAsInt()) {
                chosen = element.getAsJsonObject();
            }
        }
        if (chosen == null) {
            return fail(404, "NOT_FOUND", "No such voucher");
        }
        JsonObject issued = chosen.deepCopy();
        String serial = String.format(Locale.US, "%010d", Math.abs(RANDOM.nextLong() % 10000000000L));
        issued.addProperty("voucherNo", nextNumber("voucher_counter"));
        issued.addProperty("serialNo", serial);
        issued.addProperty("dateClaimed", iso(new Date()));
        issued.addProperty("redemptionUrl", "http://127.0.0.1:" + BackendStandIn.DEFAULT_PORT + "/redeem/" + serial);
        reward.addProperty("statusCd", REWARD_ISSUED);
        reward.addProperty("statusDescription", "Voucher issued");
        reward.add("voucherDetails", issued);
        JsonArray result = new JsonArray();
        result.add(issued);
        return ok(result);
    }

    /** Moves the end of the program (a rental's end date) to a later day. */
    BackendStandIn.Reply updateEndDate(BackendStandIn.Request request, JsonObject user) {
        String endDate = text(body(request), "endDate");
        java.time.LocalDate date;
        try {
            date = java.time.LocalDate.parse(endDate.substring(0, 10));
        } catch (RuntimeException e) {
            return fail(400, "BAD_REQUEST", "endDate must be a date (yyyy-MM-dd)");
        }
        if (date.isBefore(java.time.LocalDate.now(java.time.ZoneOffset.UTC))) {
            return fail(400, "BAD_REQUEST", "The end date cannot be in the past");
        }
        user.addProperty("programEndDate", date + "T00:00:00Z");
        return empty();
    }
}
