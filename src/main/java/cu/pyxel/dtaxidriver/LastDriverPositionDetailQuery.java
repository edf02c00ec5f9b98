/*
 * Describes a GraphQL query with no parameters that asks for the driver's most recent stored
 * position, and maps the answer to immutable objects through the Apollo library. A query object is
 * made with builder().build() and sends its fixed document with empty variables. When the answer
 * arrives, Data.Mapper reads one nullable object field and hands its contents to
 * LastDriverPositionDetail.Mapper. Each nested class has a static $responseFields array whose
 * field order both its mapper and its marshaller index, and it caches toString and hashCode after
 * the first call.
 */
package cu.pyxel.dtaxidriver;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ResponseWriter;
import com.apollographql.apollo.api.internal.Utils;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Last position the driver sent to the server, with its address and time.
 */
public final class LastDriverPositionDetailQuery implements Query<LastDriverPositionDetailQuery.Data, LastDriverPositionDetailQuery.Data, Operation.Variables> {
    /**
     * The constant returned by name(), so all instances of this query share one operation name.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "LastDriverPositionDetail";
        }
    };

    /**
     * No variables are declared by the document, so the library's shared empty instance is
     * returned from variables().
     */
    private final Operation.Variables variables = Operation.EMPTY_VARIABLES;

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "5c7156c9c32426f061c5b90f0ae5be8a039b886eef792464129a26a65e1acdfa";
    }

    @Override
    public String queryDocument() {
        // Selects address, the two coordinates and date, together with __typename. The names here
        // must match the entries in LastDriverPositionDetail.$responseFields, which the mapper
        // uses to find each value.
        return "query LastDriverPositionDetail {\n"
                + "  lastDriverPositionDetail {\n"
                + "    __typename\n"
                + "    address\n"
                + "    latitude\n"
                + "    longitude\n"
                + "    date\n"
                + "  }\n"
                + "}";
    }

    @Override
    public Operation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<LastDriverPositionDetailQuery.Data> responseFieldMapper() {
        return new LastDriverPositionDetailQuery.Data.Mapper();
    }

    @Override
    public LastDriverPositionDetailQuery.Data wrapData(LastDriverPositionDetailQuery.Data data) {
        // The mapped Data is handed back unchanged, because the query's data and view types are
        // the same class.
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    /**
     * Returns a fresh Builder. The class also keeps its implicit public no-argument constructor,
     * so both ways produce identical queries.
     */
    public static LastDriverPositionDetailQuery.Builder builder() {
        return new LastDriverPositionDetailQuery.Builder();
    }

    public static final class Builder {
        /**
         * Package-private, so code outside this package reaches a Builder only through builder().
         * The Builder holds no settings, because the query takes no input.
         */
        Builder() {
        }

        public LastDriverPositionDetailQuery build() {
            return new LastDriverPositionDetailQuery();
        }
    }

    public static class Data implements Operation.Data {
        /**
         * A single object field, declared nullable by the true argument. When the server has no
         * stored position, Data holds null, which callers must check before reading coordinates.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("lastDriverPositionDetail", "lastDriverPositionDetail", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable
        final LastDriverPositionDetail lastDriverPositionDetail;

        /**
         * Cached toString text. It never goes stale because every field it prints is final, and
         * volatile makes it visible across threads once set.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        /**
         * Marks that $hashCode is valid, so a hash that happens to equal zero is still cached and
         * not recomputed.
         */
        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable LastDriverPositionDetail lastDriverPositionDetail) {
            this.lastDriverPositionDetail = lastDriverPositionDetail;
        }

        @Nullable
        public LastDriverPositionDetail lastDriverPositionDetail() {
            return this.lastDriverPositionDetail;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // Writes null for a missing detail instead of calling marshaller() on a null
                    // reference.
                    writer.writeObject($responseFields[0], lastDriverPositionDetail != null ? lastDriverPositionDetail.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "lastDriverPositionDetail=" + lastDriverPositionDetail
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Data) {
                Data that = (Data) o;
                return ((this.lastDriverPositionDetail == null) ? (that.lastDriverPositionDetail == null) : this.lastDriverPositionDetail.equals(that.lastDriverPositionDetail));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                // Worked number: with a null detail the result is 1 * 1000003 ^ 0 = 1000003, the
                // same value LastApkQuery.Data gives for a null list.
                h ^= (lastDriverPositionDetail == null) ? 0 : lastDriverPositionDetail.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * A single stateless mapper, reused for the nested object each time this Data.Mapper
             * runs.
             */
            final LastDriverPositionDetail.Mapper lastDriverPositionDetailFieldMapper = new LastDriverPositionDetail.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // readObject passes a reader positioned on the nested object to this ObjectReader,
                // which delegates to the shared detail mapper.
                final LastDriverPositionDetail lastDriverPositionDetail = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<LastDriverPositionDetail>() {
                    @Override
                    public LastDriverPositionDetail read(ResponseReader reader) {
                        return lastDriverPositionDetailFieldMapper.map(reader);
                    }
                });
                return new Data(lastDriverPositionDetail);
            }
        }
    }

    public static class LastDriverPositionDetail {
        /**
         * Five fields in a fixed order that the Mapper and the marshaller both rely on. Latitude
         * and longitude are doubles, address and date are plain strings, and every field except
         * __typename may be null.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("address", "address", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forDouble("latitude", "latitude", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forDouble("longitude", "longitude", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("date", "date", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String address;

        /**
         * Boxed Double, so a coordinate the server leaves out stays null instead of turning into
         * 0.0.
         */
        @Nullable
        final Double latitude;

        @Nullable
        final Double longitude;

        @Nullable
        final String date;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public LastDriverPositionDetail(@NotNull String __typename, @Nullable String address, @Nullable Double latitude, @Nullable Double longitude, @Nullable String date) {
            // Throws with this message when __typename is null, so a malformed answer fails while
            // it is being mapped.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
            this.date = date;
        }

        @Nullable
        public String address() {
            return this.address;
        }

        @Nullable
        public Double latitude() {
            return this.latitude;
        }

        @Nullable
        public Double longitude() {
            return this.longitude;
        }

        @Nullable
        public String date() {
            return this.date;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeString($responseFields[1], address);
                    // writeDouble takes the boxed Double, so a null coordinate is passed through
                    // as null.
                    writer.writeDouble($responseFields[2], latitude);
                    writer.writeDouble($responseFields[3], longitude);
                    writer.writeString($responseFields[4], date);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "LastDriverPositionDetail{"
                        + "__typename=" + __typename + ", "
                        + "address=" + address + ", "
                        + "latitude=" + latitude + ", "
                        + "longitude=" + longitude + ", "
                        + "date=" + date
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof LastDriverPositionDetail) {
                LastDriverPositionDetail that = (LastDriverPositionDetail) o;
                return this.__typename.equals(that.__typename)
                        && ((this.address == null) ? (that.address == null) : this.address.equals(that.address))
                        && ((this.latitude == null) ? (that.latitude == null) : this.latitude.equals(that.latitude))
                        && ((this.longitude == null) ? (that.longitude == null) : this.longitude.equals(that.longitude))
                        && ((this.date == null) ? (that.date == null) : this.date.equals(that.date));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (address == null) ? 0 : address.hashCode();
                h *= 1000003;
                // Double.hashCode is derived from the same bit pattern that equals compares, so
                // equal coordinates always fold in equal values.
                h ^= (latitude == null) ? 0 : latitude.hashCode();
                h *= 1000003;
                h ^= (longitude == null) ? 0 : longitude.hashCode();
                h *= 1000003;
                // Worked rule: each of the five fields adds one multiply by 1000003 and one xor,
                // in declaration order. Swapping two fields' values therefore usually changes the
                // hash.
                h ^= (date == null) ? 0 : date.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<LastDriverPositionDetail> {
            @Override
            public LastDriverPositionDetail map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final String address = reader.readString($responseFields[1]);
                final Double latitude = reader.readDouble($responseFields[2]);
                final Double longitude = reader.readDouble($responseFields[3]);
                // date is kept exactly as the server's string. No parsing or time-zone handling
                // happens at this level.
                final String date = reader.readString($responseFields[4]);
                return new LastDriverPositionDetail(__typename, address, latitude, longitude, date);
            }
        }
    }
}
