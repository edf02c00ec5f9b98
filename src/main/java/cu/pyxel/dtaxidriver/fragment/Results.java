/*
 * Holds one Demand record from a GraphQL response, with its nested origin and destination
 * addresses, client, lost-and-found item and driver, and converts it to and from the Apollo reader
 * and writer forms. Mapper reads a response through a ResponseReader and builds immutable
 * instances, passing each nested object to that nested class's own Mapper. marshaller() writes the
 * same values back out through a ResponseWriter. Results and each nested data class read and write
 * by position in their own $responseFields array, so that array, its Mapper and its marshaller
 * must keep the same order. Each of these classes caches its toString text and hash code after
 * first use.
 */
package cu.pyxel.dtaxidriver.fragment;

import com.apollographql.apollo.api.GraphqlFragment;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ResponseWriter;
import com.apollographql.apollo.api.internal.Utils;

import cu.pyxel.dtaxidriver.type.CustomType;
import cu.pyxel.dtaxidriver.type.DemandState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Structure of request results
 */
@SuppressWarnings("WeakerAccess")
public class Results  implements GraphqlFragment {

    /**
     * Text of the fragment, appended by every operation that selects ...Results. It asks for the
     * same fields, in the same order, as $responseFields and the nested classes below.
     */
    public static final String FRAGMENT_DEFINITION = "fragment Results on Demand {\n"
            + "  __typename\n"
            + "  id\n"
            + "  date\n"
            + "  originAddress {\n"
            + "    __typename\n"
            + "    addressText\n"
            + "    latitude\n"
            + "    longitude\n"
            + "  }\n"
            + "  destinationAddress {\n"
            + "    __typename\n"
            + "    addressText\n"
            + "    latitude\n"
            + "    longitude\n"
            + "  }\n"
            + "  client {\n"
            + "    __typename\n"
            + "    id\n"
            + "    fullname\n"
            + "    phone\n"
            + "  }\n"
            + "  lostFound {\n"
            + "    __typename\n"
            + "    description\n"
            + "  }\n"
            + "  state\n"
            + "  annotation\n"
            + "  driverAnnotation\n"
            + "  price\n"
            + "  driver {\n"
            + "    __typename\n"
            + "    name\n"
            + "    userId\n"
            + "  }\n"
            + "  callCenterId\n"
            + "  alarmTimeBefore\n"
            + "  canceledType\n"
            + "}";

    /**
     * Field descriptors shared by Mapper.map and marshaller(), which look them up by index. Index
     * 0 is __typename and 14 is canceledType. Only __typename is marked non-optional (the false
     * argument); the rest accept null. Entries 1 and 12 are built with forCustomType, which is
     * what lets the reader and writer cast them to CustomTypeField. Inserting, removing or
     * reordering an entry shifts every index used below, so both methods must change with it.
     */
    static final ResponseField[] $responseFields = {
            ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forString("date", "date", null, true, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forObject("originAddress", "originAddress", null, true, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forObject("destinationAddress", "destinationAddress", null, true, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forObject("client", "client", null, true, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forObject("lostFound", "lostFound", null, true, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forString("state", "state", null, true, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forString("annotation", "annotation", null, true, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forString("driverAnnotation", "driverAnnotation", null, true, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forDouble("price", "price", null, true, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forObject("driver", "driver", null, true, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forCustomType("callCenterId", "callCenterId", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forInt("alarmTimeBefore", "alarmTimeBefore", null, true, Collections.<ResponseField.Condition>emptyList()),
            ResponseField.forString("canceledType", "canceledType", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    /**
     * The only field the constructor requires; equals and hashCode call its methods without a null
     * check, relying on that rule.
     */
    @NotNull
    final String __typename;

    /**
     * A custom ID scalar kept as a String; Mapper casts the value read for it to String.
     */
    @Nullable
    final String id;

    @Nullable
    final String date;

    @Nullable
    final OriginAddress originAddress;

    @Nullable
    final DestinationAddress destinationAddress;

    @Nullable
    final Client client;

    @Nullable
    final LostFound lostFound;

    /**
     * Stored as the DemandState enum, but sent and received as a plain string; Mapper converts on
     * read and marshaller() uses rawValue() on write.
     */
    @Nullable
    final DemandState state;

    @Nullable
    final String annotation;

    @Nullable
    final String driverAnnotation;

    /**
     * Boxed so that an absent price stays null instead of becoming 0.0.
     */
    @Nullable
    final Double price;

    @Nullable
    final Driver driver;

    @Nullable
    final String callCenterId;

    @Nullable
    final Integer alarmTimeBefore;

    @Nullable
    final String canceledType;

    /**
     * Takes the values in $responseFields order, and Mapper.map passes them in that order. Only
     * __typename is checked; every other argument is stored as given, null included, and nested
     * objects are kept by reference.
     */
    public Results(@NotNull String __typename, @Nullable String id, @Nullable String date, @Nullable OriginAddress originAddress, @Nullable DestinationAddress destinationAddress, @Nullable Client client, @Nullable LostFound lostFound, @Nullable DemandState state, @Nullable String annotation, @Nullable String driverAnnotation, @Nullable Double price, @Nullable Driver driver, @Nullable String callCenterId, @Nullable Integer alarmTimeBefore, @Nullable String canceledType) {
        // Rejects a null __typename with the message "__typename == null", so a response lacking
        // the type name fails here rather than later in equals or hashCode.
        this.__typename = Utils.checkNotNull(__typename, "__typename == null");
        this.id = id;
        this.date = date;
        this.originAddress = originAddress;
        this.destinationAddress = destinationAddress;
        this.client = client;
        this.lostFound = lostFound;
        this.state = state;
        this.annotation = annotation;
        this.driverAnnotation = driverAnnotation;
        this.price = price;
        this.driver = driver;
        this.callCenterId = callCenterId;
        this.alarmTimeBefore = alarmTimeBefore;
        this.canceledType = canceledType;
    }

    /**
     * Id of the demand.
     */
    @Nullable
    public String id() {
        return this.id;
    }

    /**
     * Date of the demand.
     */
    @Nullable
    public String date() {
        return this.date;
    }

    /**
     * Origin address of the demand.
     */
    @Nullable
    public OriginAddress originAddress() {
        return this.originAddress;
    }

    /**
     * Destination address of the demand.
     */
    @Nullable
    public DestinationAddress destinationAddress() {
        return this.destinationAddress;
    }

    /**
     * Client who requested the demand.
     */
    @Nullable
    public Client client() {
        return this.client;
    }

    /**
     * Lost-and-found item attached to the demand.
     */
    @Nullable
    public LostFound lostFound() {
        return this.lostFound;
    }

    /**
     * Current state of the demand.
     */
    @Nullable
    public DemandState state() {
        return this.state;
    }

    /**
     * Freetext general annotation of the demand.
     */
    @Nullable
    public String annotation() {
        return this.annotation;
    }

    /**
     * Price of the demand.
     */
    @Nullable
    public Double price() {
        return this.price;
    }

    /**
     * Call Center related to the demand.
     */
    @Nullable
    public String callCenterId() {
        return this.callCenterId;
    }

    /**
     * Time before the demand's date at which the reminder alarm should be triggered.
     */
    @Nullable
    public Integer alarmTimeBefore() {
        return this.alarmTimeBefore;
    }

    /**
     * Type of canceled demand.
     */
    @Nullable
    public String canceledType() {
        return this.canceledType;
    }

    /**
     * Returns a new writer callback on each call; it reads the final fields when marshal runs, so
     * every run writes the same data.
     */
    @Override
    public ResponseFieldMarshaller marshaller() {
        return new ResponseFieldMarshaller() {
            @Override
            public void marshal(ResponseWriter writer) {
                // Writes in the same index order as $responseFields, pairing each descriptor with
                // its own value; a wrong index would put a value under another field's name.
                writer.writeString($responseFields[0], Results.this.__typename);
                // The cast holds only while entry 1 is created by forCustomType; changing that
                // entry's kind would make it throw ClassCastException.
                writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], Results.this.id);
                writer.writeString($responseFields[2], Results.this.date);
                // A nested object is written through its own marshaller; a null object is written
                // as null so the key still appears in the output.
                writer.writeObject($responseFields[3], Results.this.originAddress != null ? Results.this.originAddress.marshaller() : null);
                writer.writeObject($responseFields[4], Results.this.destinationAddress != null ? Results.this.destinationAddress.marshaller() : null);
                writer.writeObject($responseFields[5], Results.this.client != null ? Results.this.client.marshaller() : null);
                writer.writeObject($responseFields[6], Results.this.lostFound != null ? Results.this.lostFound.marshaller() : null);
                // The enum goes out as its raw string, the reverse of the safeValueOf conversion
                // in Mapper.map; a null state is written as null.
                writer.writeString($responseFields[7], Results.this.state != null ? Results.this.state.rawValue() : null);
                writer.writeString($responseFields[8], Results.this.annotation);
                writer.writeString($responseFields[9], Results.this.driverAnnotation);
                // A null price is passed straight to the writer, so the absent case stays distinct
                // from zero.
                writer.writeDouble($responseFields[10], Results.this.price);
                writer.writeObject($responseFields[11], Results.this.driver != null ? Results.this.driver.marshaller() : null);
                writer.writeCustom((ResponseField.CustomTypeField) $responseFields[12], Results.this.callCenterId);
                writer.writeInt($responseFields[13], Results.this.alarmTimeBefore);
                writer.writeString($responseFields[14], Results.this.canceledType);
            }
        };
    }

    /**
     * Built once and then reused; because every field is final, the cached text cannot go stale.
     * Nested objects appear through their own toString methods.
     */
    @Override public String toString() {
        if ($toString == null) {
            $toString = "Results{"
                    + "__typename=" + this.__typename + ", "
                    + "id=" + this.id + ", "
                    + "date=" + this.date + ", "
                    + "originAddress=" + this.originAddress + ", "
                    + "destinationAddress=" + this.destinationAddress + ", "
                    + "client=" + this.client + ", "
                    + "lostFound=" + this.lostFound + ", "
                    + "state=" + this.state + ", "
                    + "annotation=" + this.annotation + ", "
                    + "driverAnnotation=" + this.driverAnnotation + ", "
                    + "price=" + this.price + ", "
                    + "driver=" + this.driver + ", "
                    + "callCenterId=" + this.callCenterId + ", "
                    + "alarmTimeBefore=" + this.alarmTimeBefore + ", "
                    + "canceledType=" + this.canceledType
                    + "}";
        }
        return this.$toString;
    }

    /**
     * Two instances are equal when every field matches, with two nulls counting as a match. Nested
     * objects are compared with their own equals, so the check walks the whole tree.
     */
    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Results) {
            Results that = (Results) o;
            // price uses Double.equals, which compares bit patterns: two NaN prices are equal,
            // while 0.0 and -0.0 are not, unlike the == operator.
            return this.__typename.equals(that.__typename)
                    && ((this.id == null) ? (that.id == null) : this.id.equals(that.id))
                    && ((this.date == null) ? (that.date == null) : this.date.equals(that.date))
                    && ((this.originAddress == null) ? (that.originAddress == null) : this.originAddress.equals(that.originAddress))
                    && ((this.destinationAddress == null) ? (that.destinationAddress == null) : this.destinationAddress.equals(that.destinationAddress))
                    && ((this.client == null) ? (that.client == null) : this.client.equals(that.client))
                    && ((this.lostFound == null) ? (that.lostFound == null) : this.lostFound.equals(that.lostFound))
                    && ((this.state == null) ? (that.state == null) : this.state.equals(that.state))
                    && ((this.annotation == null) ? (that.annotation == null) : this.annotation.equals(that.annotation))
                    && ((this.driverAnnotation == null) ? (that.driverAnnotation == null) : this.driverAnnotation.equals(that.driverAnnotation))
                    && ((this.price == null) ? (that.price == null) : this.price.equals(that.price))
                    && ((this.driver == null) ? (that.driver == null) : this.driver.equals(that.driver))
                    && ((this.callCenterId == null) ? (that.callCenterId == null) : this.callCenterId.equals(that.callCenterId))
                    && ((this.alarmTimeBefore == null) ? (that.alarmTimeBefore == null) : this.alarmTimeBefore.equals(that.alarmTimeBefore))
                    && ((this.canceledType == null) ? (that.canceledType == null) : this.canceledType.equals(that.canceledType));
        }
        return false;
    }

    /**
     * Computed once and memoized; the fields are final, so the value never changes after the first
     * call, and it agrees with equals because both use the same fields.
     */
    @Override public int hashCode() {
        if (!$hashCodeMemoized) {
            int h = 1;
            // Each step multiplies by 1000003 and then XORs in one field's hash, with null adding
            // 0. Starting from h = 1, the first step gives 1000003 ^ T, where T is the hash of
            // __typename; later multiplications wrap on int overflow, which is expected here.
            h *= 1000003;
            h ^= this.__typename.hashCode();
            h *= 1000003;
            h ^= (this.id == null) ? 0 : this.id.hashCode();
            h *= 1000003;
            h ^= (this.date == null) ? 0 : this.date.hashCode();
            h *= 1000003;
            h ^= (this.originAddress == null) ? 0 : this.originAddress.hashCode();
            h *= 1000003;
            h ^= (this.destinationAddress == null) ? 0 : this.destinationAddress.hashCode();
            h *= 1000003;
            h ^= (this.client == null) ? 0 : this.client.hashCode();
            h *= 1000003;
            h ^= (this.lostFound == null) ? 0 : this.lostFound.hashCode();
            h *= 1000003;
            h ^= (this.state == null) ? 0 : this.state.hashCode();
            h *= 1000003;
            h ^= (this.annotation == null) ? 0 : this.annotation.hashCode();
            h *= 1000003;
            h ^= (this.driverAnnotation == null) ? 0 : this.driverAnnotation.hashCode();
            h *= 1000003;
            h ^= (this.price == null) ? 0 : this.price.hashCode();
            h *= 1000003;
            h ^= (this.driver == null) ? 0 : this.driver.hashCode();
            h *= 1000003;
            h ^= (this.callCenterId == null) ? 0 : this.callCenterId.hashCode();
            h *= 1000003;
            h ^= (this.alarmTimeBefore == null) ? 0 : this.alarmTimeBefore.hashCode();
            h *= 1000003;
            h ^= (this.canceledType == null) ? 0 : this.canceledType.hashCode();
            // The hash is stored before the flag is set. Both are volatile, so a thread that sees
            // the flag as true also sees the finished hash rather than the default 0.
            $hashCode = h;
            $hashCodeMemoized = true;
        }
        return $hashCode;
    }
    /**
     * Cache for toString; null until the first call. It is transient, so Java serialization skips
     * it.
     */
    private transient volatile String $toString;
    /**
     * Holds the memoized hash; meaningful only once $hashCodeMemoized is true, since 0 could also
     * be a real hash.
     */
    private transient volatile int $hashCode;
    /**
     * Tells hashCode whether $hashCode has been filled in; checking it avoids treating a hash that
     * happens to be 0 as "not computed".
     */
    private transient volatile boolean $hashCodeMemoized;

    /**
     * Driver of the demand.
     */
    public static class Driver {

        /**
         * Same index rules as the outer array: index 0 is the required __typename, 1 is name and 2
         * is userId, both optional.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("name", "name", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("userId", "userId", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String name;

        @Nullable
        final String userId;

        /**
         * Only __typename is enforced, with the same null check as Results; name and userId may be
         * null.
         */
        public Driver(@NotNull String __typename, @Nullable String name, @Nullable String userId) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.name = name;
            this.userId = userId;
        }

        /**
         * Writes the three fields by index, matching Driver.Mapper's read order.
         */
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], Driver.this.__typename);
                    writer.writeString($responseFields[1], Driver.this.name);
                    writer.writeString($responseFields[2], Driver.this.userId);
                }
            };
        }

        /**
         * Cached after the first call, following the same pattern as Results.toString.
         */
        @Override public String toString() {
            if ($toString == null) {
                $toString = "Driver{"
                        + "__typename=" + this.__typename + ", "
                        + "name=" + this.name + ", "
                        + "userId=" + this.userId
                        + "}";
            }
            return this.$toString;
        }

        /**
         * Field-by-field comparison, null-safe on name and userId; __typename is compared directly
         * because the constructor forbids null.
         */
        @Override public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Driver) {
                Driver that = (Driver) o;
                return this.__typename.equals(that.__typename)
                        && ((this.name == null) ? (that.name == null) : this.name.equals(that.name))
                        && ((this.userId == null) ? (that.userId == null) : this.userId.equals(that.userId));
            }
            return false;
        }

        /**
         * Same multiply-and-XOR scheme as Results.hashCode, over three fields; a driver with null
         * name and userId still gets a hash that depends on __typename.
         */
        @Override public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= this.__typename.hashCode();
                h *= 1000003;
                h ^= (this.name == null) ? 0 : this.name.hashCode();
                h *= 1000003;
                h ^= (this.userId == null) ? 0 : this.userId.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }
        private transient volatile String $toString;
        private transient volatile int $hashCode;
        private transient volatile boolean $hashCodeMemoized;

        /**
         * Reads __typename, name and userId at indexes 0, 1 and 2, then passes them to the
         * constructor, which rejects a missing __typename.
         */
        public static final class Mapper implements ResponseFieldMapper<Driver> {
            @Override
            public Driver map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final String name = reader.readString($responseFields[1]);
                final String userId = reader.readString($responseFields[2]);
                return new Driver(__typename, name, userId);
            }
        }
    }

    /**
     * Lost-and-found item; the smallest nested class, with only the type name and an optional
     * description.
     */
    public static class LostFound {
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("description", "description", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String description;

        /**
         * __typename must be non-null; a null description is kept as given.
         */
        public LostFound(@NotNull String __typename, @Nullable String description) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.description = description;
        }

        /**
         * Description of the lost object.
         */
        @Nullable
        public String description() {
            return this.description;
        }

        /**
         * Writes index 0 then 1; a null description is written as null.
         */
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], LostFound.this.__typename);
                    writer.writeString($responseFields[1], LostFound.this.description);
                }
            };
        }

        @Override public String toString() {
            if ($toString == null) {
                $toString = "LostFound{"
                        + "__typename=" + this.__typename + ", "
                        + "description=" + this.description
                        + "}";
            }
            return this.$toString;
        }

        /**
         * Equal when both type names match and both descriptions are null or equal.
         */
        @Override public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof LostFound) {
                LostFound that = (LostFound) o;
                return this.__typename.equals(that.__typename)
                        && ((this.description == null) ? (that.description == null) : this.description.equals(that.description));
            }
            return false;
        }

        /**
         * With a null description the last XOR adds 0, so h ends as (1000003 ^ T) * 1000003, where
         * T is __typename's hash.
         */
        @Override public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= this.__typename.hashCode();
                h *= 1000003;
                h ^= (this.description == null) ? 0 : this.description.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }
        private transient volatile String $toString;
        private transient volatile int $hashCode;
        private transient volatile boolean $hashCodeMemoized;

        /**
         * Index order matches LostFound.$responseFields; construction fails if the response lacks
         * __typename.
         */
        public static final class Mapper implements ResponseFieldMapper<LostFound> {
            @Override
            public LostFound map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final String description = reader.readString($responseFields[1]);
                return new LostFound(__typename, description);
            }
        }
    }

    /**
     * Client who requested the demand.
     */
    public static class Client {

        /**
         * Entry 1 is a custom ID scalar, so both the writer and the reader cast it to
         * CustomTypeField; fullname and phone are plain optional strings.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("fullname", "fullname", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("phone", "phone", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String id;

        @Nullable
        final String fullname;

        @Nullable
        final String phone;

        /**
         * Stores id, fullname and phone as given; only __typename is checked.
         */
        public Client(@NotNull String __typename, @Nullable String id, @Nullable String fullname, @Nullable String phone) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = id;
            this.fullname = fullname;
            this.phone = phone;
        }

        /**
         * Id of the client
         */
        @Nullable
        public String id() {
            return this.id;
        }

        /**
         * Fullname of the client.
         */
        @Nullable
        public String fullname() {
            return this.fullname;
        }

        /**
         * Phone number of the client.
         */
        @Nullable
        public String phone() {
            return this.phone;
        }

        /**
         * Writes the four fields in array order, using writeCustom for the ID.
         */
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], Client.this.__typename);
                    // Same cast requirement as Results: entry 1 must stay a forCustomType
                    // descriptor.
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], Client.this.id);
                    writer.writeString($responseFields[2], Client.this.fullname);
                    writer.writeString($responseFields[3], Client.this.phone);
                }
            };
        }

        @Override public String toString() {
            if ($toString == null) {
                $toString = "Client{"
                        + "__typename=" + this.__typename + ", "
                        + "id=" + this.id + ", "
                        + "fullname=" + this.fullname + ", "
                        + "phone=" + this.phone
                        + "}";
            }
            return this.$toString;
        }

        /**
         * Null-safe comparison of every field; two clients with equal id but different phone are
         * not equal.
         */
        @Override public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Client) {
                Client that = (Client) o;
                return this.__typename.equals(that.__typename)
                        && ((this.id == null) ? (that.id == null) : this.id.equals(that.id))
                        && ((this.fullname == null) ? (that.fullname == null) : this.fullname.equals(that.fullname))
                        && ((this.phone == null) ? (that.phone == null) : this.phone.equals(that.phone));
            }
            return false;
        }

        /**
         * Hashes the four fields in declaration order with the shared 1000003 multiply-and-XOR
         * steps.
         */
        @Override public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= this.__typename.hashCode();
                h *= 1000003;
                h ^= (this.id == null) ? 0 : this.id.hashCode();
                h *= 1000003;
                h ^= (this.fullname == null) ? 0 : this.fullname.hashCode();
                h *= 1000003;
                h ^= (this.phone == null) ? 0 : this.phone.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }
        private transient volatile String $toString;
        private transient volatile int $hashCode;
        private transient volatile boolean $hashCodeMemoized;

        /**
         * Builds a Client from one response object, reading in $responseFields order.
         */
        public static final class Mapper implements ResponseFieldMapper<Client> {
            @Override
            public Client map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                // readCustomType returns an Object, which is cast to String here; this assumes the
                // ID scalar is mapped to String.
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                final String fullname = reader.readString($responseFields[2]);
                final String phone = reader.readString($responseFields[3]);
                return new Client(__typename, id, fullname, phone);
            }
        }
    }

    /**
     * Destination address of the demand.
     */
    public static class DestinationAddress {

        /**
         * Same layout as OriginAddress.$responseFields; latitude and longitude are read and
         * written as doubles.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("addressText", "addressText", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forDouble("latitude", "latitude", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forDouble("longitude", "longitude", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String addressText;

        @Nullable
        final Double latitude;

        @Nullable
        final Double longitude;

        /**
         * Coordinates are boxed Doubles, so a missing coordinate stays null rather than 0.0.
         */
        public DestinationAddress(@NotNull String __typename, @Nullable String addressText, @Nullable Double latitude, @Nullable Double longitude) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.addressText = addressText;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Text of the address.
         */
        @Nullable
        public String addressText() {
            return this.addressText;
        }

        /**
         * Geographic latitude of the address.
         */
        @Nullable
        public Double latitude() {
            return this.latitude;
        }

        /**
         * Geographic longitude of the address.
         */
        @Nullable
        public Double longitude() {
            return this.longitude;
        }

        /**
         * Writes the text and then both coordinates by index; null coordinates are passed through
         * as null.
         */
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], DestinationAddress.this.__typename);
                    writer.writeString($responseFields[1], DestinationAddress.this.addressText);
                    // Index 2 is latitude and index 3 is longitude; swapping the indexes would
                    // swap the coordinates without any error.
                    writer.writeDouble($responseFields[2], DestinationAddress.this.latitude);
                    writer.writeDouble($responseFields[3], DestinationAddress.this.longitude);
                }
            };
        }

        @Override public String toString() {
            if ($toString == null) {
                $toString = "DestinationAddress{"
                        + "__typename=" + this.__typename + ", "
                        + "addressText=" + this.addressText + ", "
                        + "latitude=" + this.latitude + ", "
                        + "longitude=" + this.longitude
                        + "}";
            }
            return this.$toString;
        }

        /**
         * Coordinates use Double.equals, so two NaN values match while 0.0 and -0.0 do not.
         */
        @Override public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof DestinationAddress) {
                DestinationAddress that = (DestinationAddress) o;
                return this.__typename.equals(that.__typename)
                        && ((this.addressText == null) ? (that.addressText == null) : this.addressText.equals(that.addressText))
                        && ((this.latitude == null) ? (that.latitude == null) : this.latitude.equals(that.latitude))
                        && ((this.longitude == null) ? (that.longitude == null) : this.longitude.equals(that.longitude));
            }
            return false;
        }

        /**
         * Hash over __typename, text and both coordinates; a null coordinate adds 0 at its step.
         */
        @Override public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= this.__typename.hashCode();
                h *= 1000003;
                h ^= (this.addressText == null) ? 0 : this.addressText.hashCode();
                h *= 1000003;
                h ^= (this.latitude == null) ? 0 : this.latitude.hashCode();
                h *= 1000003;
                h ^= (this.longitude == null) ? 0 : this.longitude.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }
        private transient volatile String $toString;
        private transient volatile int $hashCode;
        private transient volatile boolean $hashCodeMemoized;

        /**
         * Reads the coordinates with readDouble, leaving them null when the response omits them.
         */
        public static final class Mapper implements ResponseFieldMapper<DestinationAddress> {
            @Override
            public DestinationAddress map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final String addressText = reader.readString($responseFields[1]);
                final Double latitude = reader.readDouble($responseFields[2]);
                final Double longitude = reader.readDouble($responseFields[3]);
                return new DestinationAddress(__typename, addressText, latitude, longitude);
            }
        }
    }

    /**
     * Origin address of the demand.
     */
    public static class OriginAddress {

        /**
         * Same fields and layout as DestinationAddress; the two classes are separate types, so an
         * origin never equals a destination even with identical values.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("addressText", "addressText", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forDouble("latitude", "latitude", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forDouble("longitude", "longitude", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String addressText;

        @Nullable
        final Double latitude;

        @Nullable
        final Double longitude;

        /**
         * Requires __typename; address text and coordinates may each be null.
         */
        public OriginAddress(@NotNull String __typename, @Nullable String addressText, @Nullable Double latitude, @Nullable Double longitude) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.addressText = addressText;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Text of the address.
         */
        @Nullable
        public String addressText() {
            return this.addressText;
        }

        /**
         * Geographic latitude of the address.
         */
        @Nullable
        public Double latitude() {
            return this.latitude;
        }

        /**
         * Geographic longitude of the address.
         */
        @Nullable
        public Double longitude() {
            return this.longitude;
        }

        /**
         * Writes in array order; latitude is index 2 and longitude index 3.
         */
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], OriginAddress.this.__typename);
                    writer.writeString($responseFields[1], OriginAddress.this.addressText);
                    writer.writeDouble($responseFields[2], OriginAddress.this.latitude);
                    writer.writeDouble($responseFields[3], OriginAddress.this.longitude);
                }
            };
        }

        @Override public String toString() {
            if ($toString == null) {
                $toString = "OriginAddress{"
                        + "__typename=" + this.__typename + ", "
                        + "addressText=" + this.addressText + ", "
                        + "latitude=" + this.latitude + ", "
                        + "longitude=" + this.longitude
                        + "}";
            }
            return this.$toString;
        }

        /**
         * Compares only against OriginAddress instances, so a DestinationAddress with the same
         * values returns false.
         */
        @Override public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof OriginAddress) {
                OriginAddress that = (OriginAddress) o;
                return this.__typename.equals(that.__typename)
                        && ((this.addressText == null) ? (that.addressText == null) : this.addressText.equals(that.addressText))
                        && ((this.latitude == null) ? (that.latitude == null) : this.latitude.equals(that.latitude))
                        && ((this.longitude == null) ? (that.longitude == null) : this.longitude.equals(that.longitude));
            }
            return false;
        }

        /**
         * Same four-field hash as DestinationAddress; equal values in the two classes can hash
         * alike, which is allowed since equals still separates them.
         */
        @Override public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= this.__typename.hashCode();
                h *= 1000003;
                h ^= (this.addressText == null) ? 0 : this.addressText.hashCode();
                h *= 1000003;
                h ^= (this.latitude == null) ? 0 : this.latitude.hashCode();
                h *= 1000003;
                h ^= (this.longitude == null) ? 0 : this.longitude.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }
        private transient volatile String $toString;
        private transient volatile int $hashCode;
        private transient volatile boolean $hashCodeMemoized;

        /**
         * Mirrors DestinationAddress.Mapper, reading the four fields in order.
         */
        public static final class Mapper implements ResponseFieldMapper<OriginAddress> {
            @Override
            public OriginAddress map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final String addressText = reader.readString($responseFields[1]);
                final Double latitude = reader.readDouble($responseFields[2]);
                final Double longitude = reader.readDouble($responseFields[3]);
                return new OriginAddress(__typename, addressText, latitude, longitude);
            }
        }
    }

    /**
     * Entry point for turning a response object into Results. Each nested object is read with its
     * own Mapper, so the whole tree is built in one pass.
     */
    public static final class Mapper implements ResponseFieldMapper<Results> {

        /**
         * The nested mappers are created once per Mapper instance and reused for every map call;
         * they keep no state between calls.
         */
        final OriginAddress.Mapper originAddressFieldMapper = new OriginAddress.Mapper();

        final DestinationAddress.Mapper destinationAddressFieldMapper = new DestinationAddress.Mapper();

        final Client.Mapper clientFieldMapper = new Client.Mapper();

        final LostFound.Mapper lostFoundFieldMapper = new LostFound.Mapper();

        final Driver.Mapper driverFieldMapper = new Driver.Mapper();

        @Override
        public Results map(ResponseReader reader) {
            // Reads follow the $responseFields index order, the same order the constructor takes.
            final String __typename = reader.readString($responseFields[0]);
            // Same String cast as Client's ID; entry 1 must stay a custom-type descriptor.
            final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
            final String date = reader.readString($responseFields[2]);
            // readObject passes a reader for the nested object to this callback, which hands it to
            // the matching nested Mapper; the same pattern repeats for the other nested fields.
            final OriginAddress originAddress = reader.readObject($responseFields[3], new ResponseReader.ObjectReader<OriginAddress>() {
                @Override
                public OriginAddress read(ResponseReader reader) {
                    return originAddressFieldMapper.map(reader);
                }
            });
            final DestinationAddress destinationAddress = reader.readObject($responseFields[4], new ResponseReader.ObjectReader<DestinationAddress>() {
                @Override
                public DestinationAddress read(ResponseReader reader) {
                    return destinationAddressFieldMapper.map(reader);
                }
            });
            final Client client = reader.readObject($responseFields[5], new ResponseReader.ObjectReader<Client>() {
                @Override
                public Client read(ResponseReader reader) {
                    return clientFieldMapper.map(reader);
                }
            });
            final LostFound lostFound = reader.readObject($responseFields[6], new ResponseReader.ObjectReader<LostFound>() {
                @Override
                public LostFound read(ResponseReader reader) {
                    return lostFoundFieldMapper.map(reader);
                }
            });
            // The state is read as a raw string first, because the enum conversion must be skipped
            // when the value is absent.
            final String stateValue = reader.readString($responseFields[7]);
            // A null string gives a null state; any other string goes through
            // DemandState.safeValueOf.
            final DemandState state = stateValue != null ? DemandState.safeValueOf(stateValue) : null;
            final String annotation = reader.readString($responseFields[8]);
            final String driverAnnotation = reader.readString($responseFields[9]);
            // The value is read as a boxed Double, so a missing price stays null.
            final Double price = reader.readDouble($responseFields[10]);
            final Driver driver = reader.readObject($responseFields[11], new ResponseReader.ObjectReader<Driver>() {
                @Override
                public Driver read(ResponseReader reader) {
                    return driverFieldMapper.map(reader);
                }
            });
            // Same custom ID handling as the id field, at index 12.
            final String callCenterId = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[12]);
            // Read as a boxed Integer, so an absent value stays null.
            final Integer alarmTimeBefore = reader.readInt($responseFields[13]);
            final String canceledType = reader.readString($responseFields[14]);
            // Arguments follow the constructor's order; a response without __typename fails inside
            // the constructor's null check.
            return new Results(__typename, id, date, originAddress, destinationAddress, client, lostFound, state, annotation, driverAnnotation, price, driver, callCenterId, alarmTimeBefore, canceledType);
        }
    }

    /**
     * Object types this fragment can apply to; only "Demand", matching the "on Demand" clause of
     * the fragment text. The list cannot be modified.
     */
    public static final List<String> POSSIBLE_TYPES = Collections.unmodifiableList(Arrays.asList("Demand"));
}
