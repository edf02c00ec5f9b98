// Part of the stand-in for the app's backend (test code): the in-memory data, the rules that change
// it, and its loading from the seed file.
package backend;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Drivers, clients, demands, chat lines, traces, published APKs, known places and images, plus the
 * tokens handed out at login. Every rule the app relies on lives here; the methods that change data
 * throw {@link Refused} with the Spanish message the app shows.
 */
public final class Store {

    public static final String INVALID_TOKEN = "Token inválido";
    public static final String BAD_CREDENTIALS = "Usuario o contraseña incorrectos";

    /** Dates as the app parses them (utils/DateConverter.convertFromJS): UTC, whole seconds. */
    public static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /** A refused request: its message is the GraphQL error message the app receives. */
    public static final class Refused extends RuntimeException {
        public Refused(String message) {
            super(message);
        }
    }

    public static final class Driver {
        public String id;
        public String userId;
        public String userName;
        public String email;
        public String password;
        public String name;
        public String phone;
        public String state;
        public String profileImageId;
        public String version;
        public Double latitude;
        public Double longitude;
        public Instant positionDate;
        /** Offers this driver refused; they are no longer listed to him. */
        public final Set<String> declined = new HashSet<>();
    }

    public static final class Client {
        public String id;
        public String fullname;
        public String phone;
        public String profileImageId;
    }

    public static final class Address {
        public String addressText;
        public Double latitude;
        public Double longitude;
    }

    public static final class Demand {
        public String id;
        public Instant date;
        public Address originAddress;
        public Address destinationAddress;
        public String clientId;
        public String state;
        public String annotation;
        public String driverAnnotation;
        public Double price;
        /** Null while the demand is an open offer. */
        public String driverId;
        public String callCenterId;
        public Integer alarmTimeBefore;
        public String canceledType;
        public String cancelReason;
        /** Description of the object a client reported lost on this trip, or null. */
        public String lostFound;
        public String createdBy;
    }

    public static final class ChatLine {
        public String id;
        public String demandId;
        /** DRIVER or CLIENT. */
        public String owner;
        public String message;
        public Instant date;
    }

    public static final class Apk {
        public int versionCode;
        public String versionName;
    }

    public static final class Place {
        public String name;
        public double latitude;
        public double longitude;
    }

    public static final class Trace {
        public String id;
        public String driverId;
        public String action;
        public String username;
        public String rol;
        public String date;
        public String demandId;
        public String description;
    }

    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<String, Demand> demands = new LinkedHashMap<>();
    private final List<ChatLine> chatLines = new ArrayList<>();
    private final List<Trace> traces = new ArrayList<>();
    private final List<Apk> apks = new ArrayList<>();
    private final List<Place> places = new ArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** token -> driver id */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int sequence = 0;

    // ------------------------------------------------------------------------------------ access

    public synchronized Driver driver(String id) {
        return drivers.get(id);
    }

    public synchronized Driver driverByUserName(String userName) {
        return drivers.values().stream().filter(d -> d.userName.equals(userName)).findFirst().orElse(null);
    }

    public synchronized Client client(String id) {
        return clients.get(id);
    }

    public synchronized Demand demand(String id) {
        return demands.get(id);
    }

    public synchronized List<Demand> demands() {
        return new ArrayList<>(demands.values());
    }

    /** Chat lines of a demand, oldest first. */
    public synchronized List<ChatLine> chatLines(String demandId) {
        return chatLines.stream().filter(c -> c.demandId.equals(demandId))
                .sorted(Comparator.comparing(c -> c.date)).collect(Collectors.toList());
    }

    public synchronized List<Trace> traces() {
        return new ArrayList<>(traces);
    }

    /** Published APKs, newest first. */
    public synchronized List<Apk> apks() {
        List<Apk> list = new ArrayList<>(apks);
        list.sort(Comparator.comparingInt((Apk a) -> a.versionCode).reversed());
        return list;
    }

    /** Publishes a version of the app, as the back office does when it uploads a new APK. */
    public synchronized Apk publishApk(int versionCode, String versionName) {
        Apk apk = new Apk();
        apk.versionCode = versionCode;
        apk.versionName = versionName;
        apks.add(apk);
        return apk;
    }

    public byte[] image(String id) {
        return id == null ? null : images.get(id);
    }

    // ------------------------------------------------------------------------------------ tokens

    /** Checks user name (or email) and password and hands out a fresh random token. */
    public synchronized String login(String userOrEmail, String password) {
        Driver driver = drivers.values().stream()
                .filter(d -> d.userName.equalsIgnoreCase(userOrEmail) || (d.email != null && d.email.equalsIgnoreCase(userOrEmail)))
                .findFirst().orElse(null);
        if (driver == null || !driver.password.equals(password))
            throw new Refused(BAD_CREDENTIALS);
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes)
            token.append(String.format("%02x", b));
        tokens.put(token.toString(), driver.id);
        return token.toString();
    }

    /** The driver a token was given to; an unknown or revoked token is refused. */
    public synchronized Driver driverForToken(String token) {
        String driverId = token == null ? null : tokens.get(token.trim());
        if (driverId == null)
            throw new Refused(INVALID_TOKEN);
        return drivers.get(driverId);
    }

    /** Revokes every token handed out so far, as a restart of the server would. */
    public void invalidateTokens() {
        tokens.clear();
    }

    // ------------------------------------------------------------------------------------ drivers

    public synchronized Driver driverById(String id) {
        Driver driver = drivers.get(id);
        if (driver == null)
            throw new Refused("El chofer no existe");
        return driver;
    }

    /** Applies the fields the app sends in DriverUpdateInput; a position is kept with its time. */
    public synchronized Driver updateDriver(Driver me, String id, Map<String, Object> resource) {
        if (!me.id.equals(id))
            throw new Refused("No puede modificar los datos de otro chofer");
        if (resource.containsKey("name"))
            me.name = (String) resource.get("name");
        if (resource.containsKey("phone"))
            me.phone = (String) resource.get("phone");
        if (resource.get("state") != null)
            me.state = (String) resource.get("state");
        if (resource.containsKey("version"))
            me.version = (String) resource.get("version");
        if (resource.get("latitude") != null && resource.get("longitude") != null) {
            me.latitude = ((Number) resource.get("latitude")).doubleValue();
            me.longitude = ((Number) resource.get("longitude")).doubleValue();
            me.positionDate = now();
        }
        return me;
    }

    public synchronized void changePassword(Driver me, String oldPassword, String password, String confirmation) {
        if (!me.password.equals(oldPassword))
            throw new Refused("La contraseña actual es incorrecta");
        if (password.trim().isEmpty())
            throw new Refused("La nueva contraseña no puede estar vacía");
        if (!password.equals(confirmation))
            throw new Refused("La nueva contraseña y su confirmación no coinciden");
        me.password = password;
    }

    /** The nearest known place to the driver's last position names the address. */
    public synchronized Place nearestPlace(Driver me) {
        if (me.latitude == null || me.longitude == null)
            throw new Refused("No se conoce la posición del chofer");
        Place nearest = null;
        double best = Double.MAX_VALUE;
        for (Place place : places) {
            double distance = distanceKm(me.latitude, me.longitude, place.latitude, place.longitude);
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        return nearest;
    }

    /** Stores the image and makes it the driver's profile image; returns its id. */
    public synchronized String setProfileImage(Driver me, byte[] png) {
        String id = "img-" + UUID.randomUUID();
        images.put(id, png);
        me.profileImageId = id;
        return id;
    }

    public synchronized Trace addTrace(Driver me, Map<String, Object> input) {
        Trace trace = new Trace();
        trace.id = "trace-" + (++sequence);
        trace.driverId = me.id;
        trace.action = (String) input.get("action");
        trace.username = (String) input.get("username");
        trace.rol = (String) input.get("rol");
        trace.date = input.get("date") != null ? (String) input.get("date") : DATE_FORMAT.format(now());
        trace.demandId = (String) input.get("demandId");
        trace.description = (String) input.get("description");
        traces.add(trace);
        return trace;
    }

    // ------------------------------------------------------------------------------------ demands

    /**
     * Demands in the given states: the driver's own ones, and also the open offers he has not
     * refused when withOffers is set. Sorted by date.
     */
    public synchronized List<Demand> demandsByStates(Driver me, List<String> states, boolean withOffers) {
        return demands.values().stream()
                .filter(d -> states.contains(d.state))
                .filter(d -> me.id.equals(d.driverId) || (withOffers && isOffer(d) && !me.declined.contains(d.id)))
                .sorted(Comparator.comparing(d -> d.date))
                .collect(Collectors.toList());
    }

    /** The driver's demands with a lost-object report, newest first. */
    public synchronized List<Demand> lostFound(Driver me, String driverId) {
        if (!me.id.equals(driverId))
            throw new Refused("No puede consultar los datos de otro chofer");
        return demands.values().stream()
                .filter(d -> me.id.equals(d.driverId) && d.lostFound != null)
                .sorted(Comparator.comparing((Demand d) -> d.date).reversed())
                .collect(Collectors.toList());
    }

    /** An offer (PENDING or SENDED, nobody's) or a demand ASSIGNED to this driver becomes his, ACCEPTED. */
    public synchronized Demand accept(Driver me, String demandId) {
        Demand demand = existing(demandId);
        if (isOffer(demand) || (is(demand, "ASSIGNED") && mine(me, demand))) {
            demand.driverId = me.id;
            demand.state = "ACCEPTED";
            return demand;
        }
        throw refusal(me, demand, "aceptar");
    }

    /** An offer, or the driver's ACCEPTED or ASSIGNED demand, is STARTED: he goes for the client. */
    public synchronized Demand start(Driver me, String demandId) {
        Demand demand = existing(demandId);
        if (isOffer(demand) || ((is(demand, "ACCEPTED") || is(demand, "ASSIGNED")) && mine(me, demand))) {
            demand.driverId = me.id;
            demand.state = "STARTED";
            return demand;
        }
        throw refusal(me, demand, "comenzar");
    }

    public synchronized Demand pickUp(Driver me, String demandId) {
        return move(me, existing(demandId), "STARTED", "IN_COURSE", "recoger al cliente de");
    }

    public synchronized Demand finish(Driver me, String demandId) {
        return move(me, existing(demandId), "IN_COURSE", "FINISHED", "finalizar");
    }

    /** The driver's unfinished demand is CANCELED, keeping the type and reason given. */
    public synchronized Demand cancel(Driver me, String demandId, String canceledType, String reason) {
        Demand demand = existing(demandId);
        if (mine(me, demand) && Arrays.asList("ASSIGNED", "ACCEPTED", "STARTED", "IN_COURSE").contains(demand.state)) {
            demand.state = "CANCELED";
            demand.canceledType = canceledType;
            demand.cancelReason = reason;
            return demand;
        }
        throw refusal(me, demand, "cancelar");
    }

    /**
     * Records the driver's refusal of an offer, or of a demand assigned to him, which then goes back
     * to being an open offer.
     */
    public synchronized Demand decline(Driver me, String demandId) {
        Demand demand = existing(demandId);
        if (isOffer(demand)) {
            me.declined.add(demand.id);
            return demand;
        }
        if (is(demand, "ASSIGNED") && mine(me, demand)) {
            me.declined.add(demand.id);
            demand.driverId = null;
            demand.state = "PENDING";
            return demand;
        }
        throw refusal(me, demand, "rechazar");
    }

    /** Keeps the driver's own data on his demand (alarm minutes, annotation). */
    public synchronized Demand updateByDriver(Driver me, String demandId, Map<String, Object> resource) {
        Demand demand = existing(demandId);
        if (!mine(me, demand))
            throw new Refused("La demanda no pertenece a este chofer");
        if (resource.containsKey("alarmTimeBefore"))
            demand.alarmTimeBefore = resource.get("alarmTimeBefore") != null ? ((Number) resource.get("alarmTimeBefore")).intValue() : null;
        if (resource.containsKey("driverAnnotation"))
            demand.driverAnnotation = (String) resource.get("driverAnnotation");
        return demand;
    }

    // ------------------------------------------------------------------------------------ chat

    public synchronized List<ChatLine> chat(Driver me, String demandId) {
        Demand demand = existing(demandId);
        if (!mine(me, demand))
            throw new Refused("La demanda no pertenece a este chofer");
        return chatLines(demandId);
    }

    /** Stores a line written by the driver on one of his demands. */
    public synchronized ChatLine addDriverLine(Driver me, String demandId, String message) {
        Demand demand = existing(demandId);
        if (!mine(me, demand))
            throw new Refused("La demanda no pertenece a este chofer");
        if (message == null || message.trim().isEmpty())
            throw new Refused("El mensaje está vacío");
        return addLine(demandId, "DRIVER", message, now());
    }

    /** Stores a line as written by the client of the demand (what the client's app would do). */
    public synchronized ChatLine addClientLine(String demandId, String message) {
        return addLine(existing(demandId).id, "CLIENT", message, now());
    }

    private ChatLine addLine(String demandId, String owner, String message, Instant date) {
        ChatLine line = new ChatLine();
        line.id = "chat-" + (++sequence);
        line.demandId = demandId;
        line.owner = owner;
        line.message = message;
        line.date = date;
        chatLines.add(line);
        return line;
    }

    // ------------------------------------------------------------------------------------ helpers

    private Demand existing(String demandId) {
        Demand demand = demands.get(demandId);
        if (demand == null)
            throw new Refused("La demanda no existe");
        return demand;
    }

    private static boolean isOffer(Demand demand) {
        return demand.driverId == null && (is(demand, "PENDING") || is(demand, "SENDED"));
    }

    private static boolean is(Demand demand, String state) {
        return state.equals(demand.state);
    }

    private static boolean mine(Driver me, Demand demand) {
        return me.id.equals(demand.driverId);
    }

    private Demand move(Driver me, Demand demand, String from, String to, String verb) {
        if (is(demand, from) && mine(me, demand)) {
            demand.state = to;
            return demand;
        }
        throw refusal(me, demand, verb);
    }

    private static Refused refusal(Driver me, Demand demand, String verb) {
        if (demand.driverId != null && !mine(me, demand))
            return new Refused("La demanda está asignada a otro chofer");
        return new Refused("No se puede " + verb + " una demanda en estado " + demand.state);
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------------------------ seed

    /** Shape of seed.json. Dates are minutes relative to the moment the seed is loaded. */
    private static final class Seed {
        List<Place> places;
        List<SeedDriver> drivers;
        List<SeedClient> clients;
        List<SeedDemand> demands;
        List<SeedChat> chats;
        List<Apk> apks;
    }

    private static final class SeedDriver {
        String id, userId, userName, email, password, name, phone, state, imageColor;
        Double latitude, longitude;
        Integer positionMinutesAgo;
    }

    private static final class SeedClient {
        String id, fullname, phone, imageColor;
    }

    private static final class SeedDemand {
        String id, client, driver, state, annotation, callCenterId, canceledType, lostFound, createdBy;
        long minutesFromNow;
        Address origin, destination;
        Double price;
        Integer alarmTimeBefore;
    }

    private static final class SeedChat {
        String demand, owner, message;
        long minutesFromNow;
    }

    /** A store filled from a seed file on the classpath, such as "/seed.json". */
    public static Store fromSeed(String resource) {
        Seed seed;
        try (InputStream in = Store.class.getResourceAsStream(resource)) {
            if (in == null)
                throw new IllegalStateException("Seed not found on the classpath: " + resource);
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Store store = new Store();
        Instant now = now();
        store.places.addAll(seed.places);
        store.apks.addAll(seed.apks);
        for (SeedDriver s : seed.drivers) {
            Driver d = new Driver();
            d.id = s.id;
            d.userId = s.userId;
            d.userName = s.userName;
            d.email = s.email;
            d.password = s.password;
            d.name = s.name;
            d.phone = s.phone;
            d.state = s.state;
            d.profileImageId = "img-" + s.id;
            store.images.put(d.profileImageId, square(s.imageColor));
            d.latitude = s.latitude;
            d.longitude = s.longitude;
            if (s.positionMinutesAgo != null)
                d.positionDate = now.minus(s.positionMinutesAgo, ChronoUnit.MINUTES);
            store.drivers.put(d.id, d);
        }
        for (SeedClient s : seed.clients) {
            Client c = new Client();
            c.id = s.id;
            c.fullname = s.fullname;
            c.phone = s.phone;
            c.profileImageId = "img-" + s.id;
            store.images.put(c.profileImageId, square(s.imageColor));
            store.clients.put(c.id, c);
        }
        for (SeedDemand s : seed.demands) {
            Demand d = new Demand();
            d.id = s.id;
            d.date = now.plus(s.minutesFromNow, ChronoUnit.MINUTES);
            d.originAddress = s.origin;
            d.destinationAddress = s.destination;
            d.clientId = s.client;
            d.state = s.state;
            d.annotation = s.annotation;
            d.price = s.price;
            d.driverId = s.driver;
            d.callCenterId = s.callCenterId;
            d.alarmTimeBefore = s.alarmTimeBefore;
            d.canceledType = s.canceledType;
            d.lostFound = s.lostFound;
            d.createdBy = s.createdBy;
            store.demands.put(d.id, d);
        }
        for (SeedChat s : seed.chats)
            store.addLine(s.demand, s.owner, s.message, now.plus(s.minutesFromNow, ChronoUnit.MINUTES));
        return store;
    }

    /** A 96x96 PNG of one colour ("#rrggbb"), standing in for a profile photo. */
    static byte[] square(String color) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++)
            for (int x = 0; x < 96; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
