/*
 * Answers account, catalogue, PIN and playback requests. Its answers come from data.json, which
 * the constructor reads once into show, episode and account maps, plus the watchlist, purchases
 * and progress kept for each account, which later requests change in memory. answer() finds the
 * method and path in the route table; it runs open routes without an account and the rest only for
 * an unexpired Bearer access token, adding that account's email to the reply. Tokens come from
 * password, PIN or refresh grants, and a PIN paired through /stub/activatepin yields an authToken
 * usable for one login. file(), image() and catalogueImage() serve HLS playlists, files under hls
 * and cached PNGs.
 */
package stubserver;

import com.sun.net.httpserver.Headers;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Endpoints and state of the stand-in account API: answers are computed from data.json and from
 * what earlier requests did (issued tokens, PINs, watchlist, progress, registrations). All calls
 * run under the object's lock. JSON keys are the field names of the app's models
 * (com.wellelia.wakanimapp.common.models), which Gson maps by name.
 */
final class Api {
    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    record Reply(int status, String type, byte[] body, String who) { }

    /** One request: query parameters, headers, body text and the https://host:port it was sent to. */
    record Req(Map<String, String> query, Headers headers, String body, String base) { }

    interface Route { Reply run(Req r, Account a); }

    /** An episode with its season and show, and its release time (season start + one week a number). */
    record Ep(Map<String, Object> d, Map<String, Object> season, Map<String, Object> show, long date) {
        int id() { return num(d, "id"); }
    }

    static final class Account {
        final Map<String, Object> d;
        final Set<Integer> watchlist = new LinkedHashSet<>();
        final Set<Integer> bought = new LinkedHashSet<>();
        /** Episode id to seconds watched, oldest first. */
        final LinkedHashMap<Integer, Integer> progress = new LinkedHashMap<>();

        Account(Map<String, Object> d) { this.d = d; }

        String email() { return (String) d.get("email"); }

        boolean validSvod() { return parseDate((String) d.get("svodEndDateUtc")) > System.currentTimeMillis(); }
    }

    record Grant(Account account, long until) { }

    static final class Pin {
        String code, token, authToken;
        long until;
        Account account;
    }

    private final File dataDir;
    private final Map<String, Object> data;
    private final long tokenMillis;
    private final Map<Integer, Map<String, Object>> shows = new LinkedHashMap<>();
    private final Map<Integer, String> genres = new HashMap<>();
    private final Map<Integer, Ep> episodes = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, Pin> pins = new HashMap<>();
    private final Map<String, Account> pinLogins = new HashMap<>();
    private final Map<String, String> debugSessions = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> open = Set.of("POST /core/connect/token", "POST /api/user/newpin", "POST /api/user/validatepin",
            "POST /stub/activatepin", "POST /api/account/registerminimal", "GET /api/support/configuration",
            "POST /api/user/saveplaytimeprogress", "POST /api/key/widevineapp");
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> images = new HashMap<>();

    @SuppressWarnings("unchecked")
    Api(File dataDir, long tokenSeconds) throws Exception {
        this.dataDir = dataDir;
        this.tokenMillis = tokenSeconds * 1000;
        data = (Map<String, Object>) Json.parse(Files.readString(new File(dataDir, "data.json").toPath()));
        for (Map<String, Object> g : list(data, "genres")) genres.put(num(g, "id"), (String) g.get("name"));
        for (Map<String, Object> show : list(data, "shows")) {
            shows.put(num(show, "idShowItem"), show);
            for (Map<String, Object> season : list(show, "seasons")) {
                long start = parseDate((String) season.get("startDate"));
                for (Map<String, Object> e : list(season, "episodes")) {
                    episodes.put(num(e, "id"), new Ep(e, season, show, start + (num(e, "numero") - 1) * 7L * 86400000L));
                }
            }
        }
        for (Map<String, Object> u : list(data, "users")) {
            Account a = new Account(u);
            for (Object id : (List<Object>) u.get("watchlist")) a.watchlist.add(((Number) id).intValue());
            for (Object id : (List<Object>) u.get("bought")) a.bought.add(((Number) id).intValue());
            ((Map<String, Object>) u.get("progress")).forEach((id, pt) -> a.progress.put(Integer.valueOf(id), ((Number) pt).intValue()));
            accounts.put(a.email().toLowerCase(), a);
        }
        routes();
    }

    synchronized Reply answer(String method, String path, Req r) {
        String key = method + " " + path;
        Route route = routes.get(key);
        if (route == null) return text(404, "Not found");
        if (open.contains(key)) return route.run(r, null);
        Account a = bearer(r.headers().getFirst("Authorization"));
        if (a == null) return json(401, map("message", "Authorization has been denied for this request."), null);
        Reply reply = route.run(r, a);
        return new Reply(reply.status(), reply.type(), reply.body(), a.email());
    }

    private void routes() {
        routes.put("POST /core/connect/token", (r, a) -> token(form(r.body())));
        routes.put("GET /api/user", (r, a) -> ok(userJson(a, r.base())));
        routes.put("GET /api/catalogue", (r, a) -> ok(showList(shows.values(), a, r.base())));
        routes.put("GET /api/catalogue/show", (r, a) -> withShow(r.query().get("Id"), s -> ok(fullShow(s, a, r.base()))));
        routes.put("GET /api/catalogue/showWithCCBundle", routes.get("GET /api/catalogue/show"));
        routes.put("GET /api/catalogue/episode", (r, a) -> withEpisode(r.query().get("Id"), ep -> ok(extended(ep, a, r.base()))));
        for (String kind : new String[]{"prem", "free", "svod"}) {
            routes.put("GET /api/catalogue/episodestreaming" + kind, (r, a) -> withEpisode(r.query().get("Id"), ep -> streaming(kind, ep, a, r.base())));
        }
        routes.put("GET /api/catalogue/latestepisodes", (r, a) -> ok(latest(e -> true, a, r.base())));
        routes.put("GET /api/catalogue/latestfreeepisodes", (r, a) -> ok(latest(Api::free, a, r.base())));
        routes.put("GET /api/catalogue/latestshows", (r, a) -> ok(showList(shows.values().stream().sorted(Comparator.comparingLong(this::lastRelease).reversed()).toList(), a, r.base())));
        routes.put("GET /api/catalogue/mostpopularshows", (r, a) -> ok(showList(shows.values().stream().sorted(Comparator.comparingDouble(s -> -((Number) s.get("rating")).doubleValue())).toList(), a, r.base())));
        routes.put("GET /api/catalogue/continuewatching", (r, a) -> ok(viewed(a, 20, true, ep -> extended(ep, a, r.base()))));
        routes.put("GET /api/catalogue/latestviewedepisodes", (r, a) -> ok(viewed(a, intParam(r, "nbEpisode", 5), false, ep -> small(ep, a, r.base()))));
        routes.put("GET /api/catalogue/randomplaylist", (r, a) -> ok(randomPlaylists(intParam(r, "nbPlaylists", 4), a, r.base())));
        routes.put("GET /api/catalogue/similarplaylist", (r, a) -> withShow(r.query().get("Id"), s -> ok(similarPlaylists(s, intParam(r, "nbPlaylists", 2), a, r.base()))));
        routes.put("POST /api/catalogue/nextepisode", (r, a) -> nextEpisode(r.body(), a, r.base()));
        routes.put("POST /api/catalogue/previousepisode", (r, a) -> withEpisode(r.body().trim(), ep -> ok(neighbour(ep, -1) == null ? null : small(neighbour(ep, -1), a, r.base()))));
        routes.put("GET /api/collection", (r, a) -> ok(collections(a, r.base())));
        routes.put("GET /api/collection/show", (r, a) -> withShow(r.query().get("Id"), s -> ok(collection(s, a, r.base()))));
        routes.put("GET /api/collection/latestboughtepisodes", (r, a) -> ok(latest(ep -> a.bought.contains(ep.id()), a, r.base())));
        routes.put("POST /api/collection/reactivate", (r, a) -> reactivate(r.body(), a));
        routes.put("GET /api/watchlist", (r, a) -> ok(watchlist(a, r.base())));
        routes.put("POST /api/watchlist/add", (r, a) -> withShow(r.body().trim(), s -> ok(a.watchlist.add(num(s, "idShowItem")) || true)));
        routes.put("DELETE /api/watchlist/delete", (r, a) -> withShow(r.query().get("showId"), s -> ok(a.watchlist.remove(num(s, "idShowItem")) || true)));
        routes.put("POST /api/user/saveplaytimeprogress", (r, a) -> savePlaytime(r));
        routes.put("POST /api/user/newpin", (r, a) -> newPin(form(r.body())));
        routes.put("POST /api/user/validatepin", (r, a) -> validatePin(form(r.body())));
        routes.put("POST /stub/activatepin", (r, a) -> activatePin(form(r.body())));
        routes.put("POST /api/account/registerminimal", (r, a) -> register(form(r.body())));
        routes.put("GET /api/account/availablesubscriptionoffersandroid", (r, a) -> ok(data.get("offers")));
        routes.put("POST /api/account/subscriptionpurchaseandroid", (r, a) -> purchase(r.body()));
        routes.put("GET /api/support/configuration", (r, a) -> ok(map("websiteId", data.get("websiteId"), "country", data.get("country"))));
        routes.put("POST /api/support/debugsession", (r, a) -> debugSession(r.body()));
        // The Widevine licence server stands in only to refuse: no licence is ever given.
        routes.put("POST /api/key/widevineapp", (r, a) -> json(403, map("error", "licence_refused"), null));
    }

    // ---- tokens and accounts

    private Reply token(Map<String, String> f) {
        if (!clientOk(f)) return error(400, "invalid_client", "Unknown client.");
        Account a;
        switch (String.valueOf(f.get("grant_type"))) {
            case "password":
                if (!"videoserviceapp://callback".equals(f.get("redirect_uri")) || !String.valueOf(f.get("scope")).contains("offline_access")) {
                    return error(400, "invalid_request", "Bad redirect_uri or scope.");
                }
                a = accounts.get(String.valueOf(f.get("username")).toLowerCase());
                if (a == null || !a.d.get("password").equals(f.get("password"))) {
                    return error(400, "invalid_grant", "invalid_username_or_password");
                }
                break;
            case "wellelia_pin":
                a = pinLogins.remove(String.valueOf(f.get("auth_pin")));
                if (a == null) return error(400, "invalid_grant", "invalid_pin");
                break;
            case "refresh_token":
                // The refresh token stays valid, so requests refreshing at the same time all succeed.
                a = refreshTokens.get(String.valueOf(f.get("refresh_token")));
                if (a == null) return error(400, "invalid_grant", "invalid_refresh_token");
                return ok(tokens(a, f.get("refresh_token")));
            default:
                return error(400, "unsupported_grant_type", "Unsupported grant type.");
        }
        if (bool(a.d, "isLocked")) return error(400, "invalid_grant", "locked_out");
        String refresh = hex(32);
        refreshTokens.put(refresh, a);
        return new Reply(200, "application/json", utf8(Json.write(tokens(a, refresh))), a.email());
    }

    private Map<String, Object> tokens(Account a, String refresh) {
        String access = base64(map("typ", "JWT", "alg", "HS256")) + "."
                + base64(map("sub", a.d.get("userId"), "email", a.email(), "name", a.d.get("displayName"), "exp", (System.currentTimeMillis() + tokenMillis) / 1000))
                + "." + hex(32);
        accessTokens.put(access, new Grant(a, System.currentTimeMillis() + tokenMillis));
        return map("access_token", access, "expires_in", tokenMillis / 1000, "token_type", "Bearer", "refresh_token", refresh,
                "scope", "email openid profile offline_access read");
    }

    /** URL-safe Base64 of the JSON without padding, as a JWT carries its parts. */
    private static String base64(Map<String, Object> claims) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(utf8(Json.write(claims)));
    }

    private Account bearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        Grant grant = accessTokens.get(authorization.substring(7));
        if (grant != null && grant.until() < System.currentTimeMillis()) {
            accessTokens.remove(authorization.substring(7));
            return null;
        }
        return grant == null ? null : grant.account();
    }

    private Map<String, Object> userJson(Account a, String base) {
        Map<String, Object> pub = map("userId", a.d.get("userId"), "avatar", base + "/img/avatar" + Math.abs(a.email().hashCode() % 10) + ".png",
                "displayName", a.d.get("displayName"), "createdDate", a.d.get("createdDate"));
        // "public" is a JSON object written as a string, as the client reads it.
        return map("public", Json.write(pub), "accountType", a.d.get("accountType"), "isSVODAvailable", a.d.get("isSVODAvailable"),
                "svodEndDateUtc", a.d.get("svodEndDateUtc"), "isModerator", a.d.get("isModerator"), "userHasBought", !a.bought.isEmpty(),
                "isLocked", a.d.get("isLocked"), "secret", a.d.get("secret"), "IsTrialAvailable", a.d.get("IsTrialAvailable"),
                "apiLongToken", a.d.get("apiLongToken"));
    }

    private Reply register(Map<String, String> f) {
        if (!clientOk(f) || f.get("email") == null || f.get("password") == null || f.get("language") == null) {
            return error(400, "invalid_request", "Missing fields.");
        }
        String email = f.get("email").trim();
        String password = f.get("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return ok(map("status", "CreationFailed", "messages", List.of("Invalid email address.")));
        if (password.length() < 6 || password.length() > 100) return ok(map("status", "CreationFailed", "messages", List.of("Invalid password.")));
        if (accounts.containsKey(email.toLowerCase())) return ok(map("status", "CreationFailed", "messages", List.of("Email already registered.")));
        String now = DATE.format(Instant.now());
        Map<String, Object> d = map("email", email, "password", password, "userId", UUID.randomUUID().toString(),
                "displayName", email.substring(0, email.indexOf('@')), "createdDate", now, "accountType", 0, "isSVODAvailable", true,
                "svodEndDateUtc", now, "isModerator", false, "isLocked", false, "secret", hex(4), "IsTrialAvailable", true,
                "apiLongToken", "lt" + hex(32), "canReactivate", false, "language", f.get("language"));
        accounts.put(email.toLowerCase(), new Account(d));
        return ok(map("status", "OK", "messages", List.of()));
    }

    // ---- PIN pairing: the device asks for a PIN, the user types it on the (simulated) web site

    private Reply newPin(Map<String, String> f) {
        if (!clientOk(f) || f.get("token") == null) return error(400, "invalid_client", "Unknown client.");
        Pin pin = new Pin();
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        while (code.length() < 6) code.append(letters.charAt(random.nextInt(letters.length())));
        pin.code = code.toString();
        pin.token = hex(32);
        pin.until = System.currentTimeMillis() + num(data, "pinSeconds") * 1000L;
        pins.put(pin.token, pin);
        return ok(pinJson(pin));
    }

    private Reply validatePin(Map<String, String> f) {
        Pin pin = pins.get(f.get("token"));
        if (!clientOk(f) || pin == null) return error(400, "invalid_request", "Unknown PIN token.");
        return ok(pinJson(pin));
    }

    private Reply activatePin(Map<String, String> f) {
        Pin pin = pins.values().stream().filter(p -> p.code.equalsIgnoreCase(String.valueOf(f.get("code")))).findFirst().orElse(null);
        Account a = accounts.get(String.valueOf(f.get("username")).toLowerCase());
        if (pin == null || pin.account != null || pin.until < System.currentTimeMillis()) return text(404, "Unknown or expired code");
        if (a == null) return text(404, "Unknown user");
        pin.account = a;
        pin.authToken = hex(32);
        pinLogins.put(pin.authToken, a);
        return new Reply(200, "text/plain", utf8("Activated"), a.email());
    }

    /** state is the ordinal of the client's PinValidationState: 0 pending, 1 activated, 2 expired. */
    private static Map<String, Object> pinJson(Pin pin) {
        int state = pin.account != null ? 1 : pin.until < System.currentTimeMillis() ? 2 : 0;
        return map("code", pin.code, "expireAtUtc", DATE.format(Instant.ofEpochMilli(pin.until)), "token", pin.token,
                "authToken", state == 1 ? pin.authToken : null, "state", state);
    }

    // ---- catalogue views

    private Map<String, Object> show(Map<String, Object> s, Account a, String base) {
        int id = num(s, "idShowItem");
        List<Object> g = new ArrayList<>();
        for (Object gid : (List<?>) s.get("genres")) g.add(map("id", gid, "name", genres.get(((Number) gid).intValue())));
        return map("idShowItem", id, "name", s.get("name"), "originalName", s.get("originalName"), "genres", g, "rating", s.get("rating"),
                "smallSummary", s.get("smallSummary"), "yearBroadcasting", s.get("yearBroadcasting"), "imageUrl", base + "/img/show" + id + ".png",
                "hqImageUrl", base + "/img/show" + id + "-hq.png", "isFollowedByMe", a.watchlist.contains(id));
    }

    private List<Object> showList(Iterable<Map<String, Object>> list, Account a, String base) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : list) out.add(show(s, a, base));
        return out;
    }

    private Map<String, Object> fullShow(Map<String, Object> s, Account a, String base) {
        Map<String, Object> m = show(s, a, base);
        m.put("synopsis", s.get("synopsis"));
        m.put("spotLight", s.get("spotLight"));
        m.put("spotLightEnd", s.get("spotLightEnd"));
        List<Object> seasons = new ArrayList<>();
        for (Map<String, Object> season : list(s, "seasons")) {
            List<Object> eps = new ArrayList<>();
            for (Map<String, Object> e : list(season, "episodes")) eps.add(episode(episodes.get(num(e, "id")), a, base, false));
            Map<String, Object> sm = season(season);
            sm.put("episodes", eps);
            seasons.add(sm);
        }
        m.put("seasons", seasons);
        Ep last = lastViewed(s, a);
        Ep next = nextToSee(s, a);
        m.put("isContinueWatching", last != null);
        m.put("isContinueWatchingNextEpisode", last != null && next != null && next != last);
        m.put("nextEpisodeToSee", next == null ? null : episode(next, a, base, true));
        return m;
    }

    private static Map<String, Object> season(Map<String, Object> season) {
        return map("idSeason", season.get("idSeason"), "name", season.get("name"), "startDate", season.get("startDate"), "isActive", true);
    }

    private Map<String, Object> episode(Ep ep, Account a, String base, boolean withSeason) {
        Map<String, Object> s = ep.show();
        Map<String, Object> m = map("id", ep.id(), "numero", ep.d().get("numero"), "metaTitle", s.get("name") + " - Episode " + ep.d().get("numero"),
                "imageUrl", base + "/img/episode" + ep.id() + ".png", "playTime", a.progress.getOrDefault(ep.id(), 0), "duration", duration(ep),
                "tags", s.get("tags"), "isAlreadyBought", a.bought.contains(ep.id()), "isHaveFree", bool(ep.d(), "free"),
                "isHaveSVOD", !Boolean.FALSE.equals(ep.d().get("svod")), "isActive", true, "isVisibleForEndUser", true);
        if (withSeason) m.put("season", season(ep.season()));
        return m;
    }

    private Map<String, Object> extended(Ep ep, Account a, String base) {
        Map<String, Object> m = episode(ep, a, base, true);
        m.put("title", ep.d().get("title"));
        m.put("show", show(ep.show(), a, base));
        List<Object> subtitles = new ArrayList<>();
        for (Object lang : (List<?>) ep.show().get("subtitles")) {
            subtitles.add(map("lang", lang, "url", base + "/hls/episode." + lang + ".vtt", "isDefault", subtitles.isEmpty()));
        }
        m.put("subtitles", subtitles);
        m.put("parsedLeaps", ep.show().get("leaps"));
        return m;
    }

    private Map<String, Object> small(Ep ep, Account a, String base) {
        Map<String, Object> e = episode(ep, a, base, false);
        return map("episodeId", ep.id(), "episodeNumber", e.get("numero"), "title", ep.d().get("title"), "imageUrl", e.get("imageUrl"),
                "show", show(ep.show(), a, base), "playTime", e.get("playTime"), "duration", e.get("duration"), "tags", e.get("tags"),
                "isAlreadyBought", e.get("isAlreadyBought"), "isHaveFree", e.get("isHaveFree"), "isHaveSVOD", e.get("isHaveSVOD"));
    }

    /**
     * The stream of each kind is only given where the account has the right to it: premium for a
     * bought episode, free for a free episode, SVOD for a valid subscription. Otherwise 403.
     */
    private Reply streaming(String kind, Ep ep, Account a, String base) {
        boolean allowed = kind.equals("prem") ? a.bought.contains(ep.id()) : kind.equals("free") ? free(ep) : a.validSvod();
        if (!allowed) return error(403, "forbidden", "A subscription or purchase is needed for this episode.");
        Map<String, Object> m = extended(ep, a, base);
        String field = kind.equals("prem") ? "episodePremiumStreaming" : kind.equals("free") ? "episodeFreeStreaming" : "episodeSVODStreaming";
        m.put(field, base + (bool(ep.d(), "variants") ? "/hls/master.m3u8?episode=" : "/hls/episode.m3u8?episode=") + ep.id());
        return ok(m);
    }

    private List<Object> latest(Predicate<Ep> filter, Account a, String base) {
        List<Ep> list = new ArrayList<>(episodes.values());
        list.removeIf(filter.negate());
        list.sort(Comparator.comparingLong(Ep::date).reversed());
        List<Object> out = new ArrayList<>();
        for (Ep ep : list.subList(0, Math.min(12, list.size()))) out.add(extended(ep, a, base));
        return out;
    }

    /** Episodes the account has watched, last watched first; unfinishedOnly keeps the ones to continue. */
    private List<Object> viewed(Account a, int limit, boolean unfinishedOnly, java.util.function.Function<Ep, Object> view) {
        List<Integer> ids = new ArrayList<>(a.progress.keySet());
        Collections.reverse(ids);
        List<Object> out = new ArrayList<>();
        for (Integer id : ids) {
            Ep ep = episodes.get(id);
            if (out.size() < limit && ep != null && !(unfinishedOnly && finished(ep, a))) out.add(view.apply(ep));
        }
        return out;
    }

    private List<Object> randomPlaylists(int count, Account a, String base) {
        List<Map<String, Object>> playlists = new ArrayList<>(list(data, "playlists"));
        Collections.shuffle(playlists, random);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : playlists.subList(0, Math.min(count, playlists.size()))) {
            List<Map<String, Object>> series = new ArrayList<>();
            for (Object id : (List<?>) p.get("series")) series.add(shows.get(((Number) id).intValue()));
            out.add(map("name", p.get("name"), "series", showList(series, a, base)));
        }
        return out;
    }

    /** One playlist a genre of the show, holding the other shows of that genre. */
    private List<Object> similarPlaylists(Map<String, Object> show, int count, Account a, String base) {
        List<Object> out = new ArrayList<>();
        for (Object gid : (List<?>) show.get("genres")) {
            List<Map<String, Object>> series = new ArrayList<>(shows.values());
            series.removeIf(s -> s == show || !((List<?>) s.get("genres")).contains(gid));
            if (!series.isEmpty() && out.size() < count) {
                out.add(map("name", genres.get(((Number) gid).intValue()), "series", showList(series, a, base)));
            }
        }
        return out;
    }

    private Reply nextEpisode(String body, Account a, String base) {
        Map<?, ?> request = jsonBody(body);
        Ep ep = request.get("episodeId") instanceof Number ? episodes.get(((Number) request.get("episodeId")).intValue()) : null;
        if (ep == null || !(request.get("showId") instanceof Number) || ((Number) request.get("showId")).intValue() != num(ep.show(), "idShowItem")) {
            return error(400, "invalid_request", "Unknown show or episode.");
        }
        Ep next = neighbour(ep, 1);
        return ok(next == null ? null : small(next, a, base));
    }

    private Reply reactivate(String body, Account a) {
        if (!body.trim().matches("\\d+")) return error(400, "invalid_request", "Bad id.");
        if (!bool(a.d, "canReactivate")) return error(400, "reactivation_refused", "No subscription can be reactivated.");
        a.d.put("svodEndDateUtc", DATE.format(Instant.now().plusSeconds(30L * 86400)));
        return ok(true);
    }

    // ---- collection and watchlist

    private List<Object> collections(Account a, String base) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : shows.values()) {
            if (list(s, "seasons").stream().flatMap(season -> list(season, "episodes").stream()).anyMatch(e -> a.bought.contains(num(e, "id")))) {
                out.add(collection(s, a, base));
            }
        }
        return out;
    }

    /** The show with the seasons that hold bought episodes, each listing all its episodes. */
    private Map<String, Object> collection(Map<String, Object> s, Account a, String base) {
        List<Object> seasons = new ArrayList<>();
        for (Map<String, Object> season : list(s, "seasons")) {
            List<Object> eps = new ArrayList<>();
            boolean any = false;
            for (Map<String, Object> e : list(season, "episodes")) {
                Map<String, Object> small = small(episodes.get(num(e, "id")), a, base);
                small.remove("show");
                small.put("isActive", true);
                small.put("isBought", small.get("isAlreadyBought"));
                any |= (Boolean) small.get("isBought");
                eps.add(small);
            }
            Map<String, Object> sm = season(season);
            sm.put("collectionEpisodes", eps);
            if (any) seasons.add(sm);
        }
        return map("show", fullShow(s, a, base), "seasons", seasons);
    }

    private List<Object> watchlist(Account a, String base) {
        List<Object> out = new ArrayList<>();
        for (Integer id : a.watchlist) {
            Ep next = nextToSee(shows.get(id), a);
            out.add(small(next != null ? next : showEpisodes(shows.get(id)).get(0), a, base));
        }
        return out;
    }

    // ---- requests of the other host, purchases, support

    private Reply savePlaytime(Req r) {
        String key = r.headers().getFirst("Authorization");
        Account a = accounts.values().stream().filter(acc -> acc.d.get("apiLongToken").equals(key)).findFirst().orElse(null);
        if (a == null) return json(401, map("message", "Unknown long token."), null);
        Map<?, ?> p = jsonBody(r.body());
        Ep ep = p.get("eid") instanceof Number ? episodes.get(((Number) p.get("eid")).intValue()) : null;
        if (ep == null || !(p.get("sid") instanceof Number) || ((Number) p.get("sid")).intValue() != num(ep.show(), "idShowItem")
                || !(p.get("pt") instanceof Number) || !(p.get("d") instanceof Number)) {
            return error(400, "invalid_request", "Unknown show or episode.");
        }
        a.progress.remove(ep.id());
        a.progress.put(ep.id(), Math.max(0, Math.min(((Number) p.get("pt")).intValue(), duration(ep))));
        return new Reply(200, "application/json", utf8("true"), a.email());
    }

    /** Purchases are checked and then refused: the stand-in never takes a payment. */
    private Reply purchase(String body) {
        Map<?, ?> p = jsonBody(body);
        boolean known = list(data, "offers").stream().anyMatch(o -> p.get("selectedOfferId") instanceof Number
                && num((Map<String, Object>) o.get("linkedSubscriptionProviderOffer"), "subscriptionOfferId") == ((Number) p.get("selectedOfferId")).intValue());
        if (!CLIENT_ID.equals(p.get("clientId")) || p.get("token") == null || !known) return error(400, "invalid_request", "Unknown offer or purchase.");
        return ok(false);
    }

    private Reply debugSession(String body) {
        Map<?, ?> p = jsonBody(body);
        if (p.get("dt") == null || p.get("did") == null) return error(400, "invalid_request", "Missing device.");
        String token = "dbg" + hex(16);
        debugSessions.put(token, String.valueOf(p.get("did")));
        return text(200, token);
    }

    /** Device id of a debug session, for the request log. */
    synchronized String debugDevice(String token) {
        return token == null ? null : debugSessions.get(token);
    }

    // ---- static files: the HLS stream and generated images

    Reply file(String name, Map<String, String> query) throws Exception {
        Ep ep = episodes.get(Integer.valueOf(query.getOrDefault("episode", "0").replaceAll("\\D", "0")));
        if (name.equals("episode.m3u8") && ep != null) {
            // The episode's length from the data: the three 2 s segments, played again as often as it takes.
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int i = 0; i < duration(ep) / 2; i++) {
                m3u8.append(i > 0 && i % 3 == 0 ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:2.000000,\nseg").append(i % 3).append(".ts\n");
            }
            return new Reply(200, "application/vnd.apple.mpegurl", m3u8.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8), null);
        }
        if (name.equals("master.m3u8") && ep != null) {
            // Two audio languages and two video qualities, all of them the episode's playlist (the
            // player takes variants of one address for one).
            String media = "episode.m3u8?episode=" + ep.id();
            String audio = "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aac\",LANGUAGE=\"%s\",NAME=\"%s\",DEFAULT=%s,URI=\"" + media + "\"\n";
            String video = "#EXT-X-STREAM-INF:BANDWIDTH=%d,RESOLUTION=%s,CODECS=\"avc1.42c00c,mp4a.40.2\",AUDIO=\"aac\"\n" + media + "&q=%2$s\n";
            String m3u8 = "#EXTM3U\n" + String.format(audio, "ja", "Japanese", "YES") + String.format(audio, "fr", "French", "NO")
                    + String.format(video, 800000, "854x480") + String.format(video, 3000000, "1920x1080");
            return new Reply(200, "application/vnd.apple.mpegurl", m3u8.getBytes(StandardCharsets.UTF_8), null);
        }
        File f = new File(new File(dataDir, "hls"), name);
        if (name.contains("/") || name.startsWith(".") || !f.isFile()) return text(404, "Not found");
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : name.endsWith(".ts") ? "video/mp2t" : "text/vtt";
        return new Reply(200, type, Files.readAllBytes(f.toPath()), null);
    }

    /** A plain coloured picture, its colour taken from the name, 16:9 (640x360 for "-hq", else 320x180). */
    synchronized Reply image(String name) throws Exception {
        if (!name.matches("[a-z]+\\d+(-hq)?\\.png")) return text(404, "Not found");
        int w = name.contains("-hq") ? 640 : 320;
        return picture(name, name.replace("-hq", ""), w, w * 9 / 16);
    }

    /** The login screen's background, {list}/{websiteId}/{country}/{width}x{height}/{cutPosition}: a picture of that size. */
    synchronized Reply catalogueImage(String path) throws Exception {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("mostpopulartitles/\\d+/[a-z]+/([1-9]\\d{0,3})x([1-9]\\d{0,3})/\\d+").matcher(path);
        if (!m.matches()) return text(404, "Not found");
        return picture(path, "mostpopulartitles", Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
    }

    /** A w x h PNG, kept under key, shaded in a hue drawn from seed. */
    private Reply picture(String key, String seed, int w, int h) throws Exception {
        if (!images.containsKey(key)) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            float hue = (seed.hashCode() & 0xffff) / 65536f;
            g.setPaint(new java.awt.GradientPaint(0, 0, java.awt.Color.getHSBColor(hue, 0.6f, 0.9f), w, h, java.awt.Color.getHSBColor(hue, 0.8f, 0.3f)));
            g.fillRect(0, 0, w, h);
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            images.put(key, out.toByteArray());
        }
        return new Reply(200, "image/png", images.get(key), null);
    }

    // ---- helpers

    private Reply withShow(String id, java.util.function.Function<Map<String, Object>, Reply> then) {
        Map<String, Object> s = id != null && id.matches("\\d+") ? shows.get(Integer.parseInt(id)) : null;
        return s == null ? error(400, "invalid_request", "Unknown show " + id) : then.apply(s);
    }

    private Reply withEpisode(String id, java.util.function.Function<Ep, Reply> then) {
        Ep ep = id != null && id.matches("\\d+") ? episodes.get(Integer.parseInt(id)) : null;
        return ep == null ? error(400, "invalid_request", "Unknown episode " + id) : then.apply(ep);
    }

    private List<Ep> showEpisodes(Map<String, Object> show) {
        List<Ep> out = new ArrayList<>();
        for (Ep ep : episodes.values()) if (ep.show() == show) out.add(ep);
        return out;
    }

    private Ep neighbour(Ep ep, int step) {
        List<Ep> list = showEpisodes(ep.show());
        int i = list.indexOf(ep) + step;
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    private Ep lastViewed(Map<String, Object> show, Account a) {
        Ep last = null;
        for (Integer id : a.progress.keySet()) if (episodes.get(id) != null && episodes.get(id).show() == show) last = episodes.get(id);
        return last;
    }

    /** The episode in progress, or the one after the last finished, or the first of a show not started. */
    private Ep nextToSee(Map<String, Object> show, Account a) {
        Ep last = lastViewed(show, a);
        if (last == null) return showEpisodes(show).get(0);
        return finished(last, a) ? neighbour(last, 1) : last;
    }

    private long lastRelease(Map<String, Object> show) {
        return showEpisodes(show).stream().mapToLong(Ep::date).max().orElse(0);
    }

    private boolean finished(Ep ep, Account a) {
        return a.progress.getOrDefault(ep.id(), 0) * 100 / duration(ep) > 95;
    }

    private int duration(Ep ep) {
        return ep.d().containsKey("duration") ? num(ep.d(), "duration") : num(data, "episodeDuration");
    }

    private static boolean free(Ep ep) {
        return bool(ep.d(), "free") || Boolean.FALSE.equals(ep.d().get("svod"));
    }

    /** The body as a JSON object; anything else reads as an empty object, which every check refuses. */
    private static Map<?, ?> jsonBody(String body) {
        try {
            return (Map<?, ?>) Json.parse(body);
        } catch (RuntimeException e) {
            return Map.of();
        }
    }

    private static boolean clientOk(Map<String, String> f) {
        return CLIENT_ID.equals(f.get("client_id")) && CLIENT_SECRET.equals(f.get("client_secret"));
    }

    private static int intParam(Req r, String name, int fallback) {
        String v = r.query().get(name);
        return v != null && v.matches("\\d+") ? Integer.parseInt(v) : fallback;
    }

    static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        return (List<Map<String, Object>>) m.get(key);
    }

    static int num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).intValue();
    }

    private static boolean bool(Map<String, Object> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    static long parseDate(String s) {
        return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private String hex(int chars) {
        StringBuilder out = new StringBuilder();
        while (out.length() < chars) out.append(Integer.toHexString(random.nextInt(16)));
        return out.toString();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Reply ok(Object value) {
        return json(200, value, null);
    }

    static Reply json(int status, Object value, String who) {
        return new Reply(status, "application/json; charset=utf-8", utf8(Json.write(value)), who);
    }

    static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", utf8(body), null);
    }

    private static Reply error(int status, String error, String description) {
        return json(status, map("error", error, "error_description", description), null);
    }
}
