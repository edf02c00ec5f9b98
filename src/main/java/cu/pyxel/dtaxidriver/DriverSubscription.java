/*
 * Defines a GraphQL subscription that takes no arguments, plus the immutable value types its
 * pushed responses are read into. queryDocument() sends the subscription text with the Results
 * fragment definition appended. Each response flows from Data.Mapper to
 * DRIVER_SUBSCRIPTION.Mapper, which turns the type string into DRIVER_SUSBSCRIPTION_TYPE through
 * safeValueOf, then to Demand.Mapper, and finally through Fragments to the Results mapper. Each
 * value class pairs a $responseFields table with a marshaller that writes the same fields in the
 * same order, so a parsed object can be written back in the shape it was read. The value classes
 * cache toString and hashCode after the first call, which works because all their fields are
 * final.
 */
package cu.pyxel.dtaxidriver;

import com.apollographql.apollo.api.FragmentResponseFieldMapper;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ResponseWriter;
import com.apollographql.apollo.api.Subscription;
import com.apollographql.apollo.api.internal.Utils;

import cu.pyxel.dtaxidriver.fragment.Results;
import cu.pyxel.dtaxidriver.type.DRIVER_SUSBSCRIPTION_TYPE;

import java.util.Arrays;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Events pushed to the driver: new, assigned, updated or cancelled demands and lost-object
 * reports, each with its demand read through the Results fragment.
 */
public final class DriverSubscription implements Subscription<DriverSubscription.Data, DriverSubscription.Data, Operation.Variables> {
    /**
     * The name reported for this operation; name() returns this one shared instance.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "DriverSubscription";
        }
    };

    /**
     * The subscription takes no arguments, so it uses the shared empty variables instance and the
     * Builder has nothing to set.
     */
    private final Operation.Variables variables = Operation.EMPTY_VARIABLES;

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "3627807f7b3b8d6ef9f458d8c226639453718e1a5767c98e35a67310a602af2f";
    }

    @Override
    public String queryDocument() {
        // The ...Results spread resolves only because Results.FRAGMENT_DEFINITION is appended to
        // the same document; a GraphQL server rejects a document that spreads a fragment it does
        // not define.
        return "subscription DriverSubscription {\n"
                + "  DRIVER_SUBSCRIPTION {\n"
                + "    __typename\n"
                + "    type\n"
                + "    demand {\n"
                + "      __typename\n"
                + "      ...Results\n"
                + "    }\n"
                + "  }\n"
                + "}\n"
                + Results.FRAGMENT_DEFINITION;
    }

    @Override
    public Operation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<DriverSubscription.Data> responseFieldMapper() {
        // A new mapper is made on each call, and it holds its nested mappers as fields, so one
        // Data.Mapper brings along a DRIVER_SUBSCRIPTION.Mapper, a Demand.Mapper and so on down
        // the tree.
        return new DriverSubscription.Data.Mapper();
    }

    @Override
    public DriverSubscription.Data wrapData(DriverSubscription.Data data) {
        // The operation's raw and wrapped data types are both Data, so the data passes through
        // unchanged.
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static DriverSubscription.Builder builder() {
        return new DriverSubscription.Builder();
    }

    /**
     * Has no setters because there are no variables; each build() call returns a new
     * DriverSubscription.
     */
    public static final class Builder {
        Builder() {
        }

        public DriverSubscription build() {
            return new DriverSubscription();
        }
    }

    public static class Data implements Operation.Data {
        /**
         * Holds one entry: the root DRIVER_SUBSCRIPTION field, with no arguments and marked
         * optional (true), so a null payload is allowed.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("DRIVER_SUBSCRIPTION", "DRIVER_SUBSCRIPTION", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable
        final DRIVER_SUBSCRIPTION DRIVER_SUBSCRIPTION;

        /**
         * Filled on the first toString() call and reused afterwards; this is correct because the
         * field it prints is final.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        /**
         * $hashCode counts only once this flag is true; the hash itself cannot mark "not yet
         * computed" because 0 is a legal hash value.
         */
        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable DRIVER_SUBSCRIPTION DRIVER_SUBSCRIPTION) {
            this.DRIVER_SUBSCRIPTION = DRIVER_SUBSCRIPTION;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // When there is no payload, writes null for the field instead of calling
                    // marshaller() on null.
                    writer.writeObject($responseFields[0], DRIVER_SUBSCRIPTION != null ? DRIVER_SUBSCRIPTION.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "DRIVER_SUBSCRIPTION=" + DRIVER_SUBSCRIPTION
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
                // Two Data objects are equal when both payloads are null or when the payloads are
                // equal.
                return ((this.DRIVER_SUBSCRIPTION == null) ? (that.DRIVER_SUBSCRIPTION == null) : this.DRIVER_SUBSCRIPTION.equals(that.DRIVER_SUBSCRIPTION));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Worked example with a null payload: h = 1 * 1000003 = 1000003, then 1000003 ^ 0
                // = 1000003, so every empty Data hashes to 1000003.
                int h = 1;
                h *= 1000003;
                h ^= (DRIVER_SUBSCRIPTION == null) ? 0 : DRIVER_SUBSCRIPTION.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            final DRIVER_SUBSCRIPTION.Mapper dRIVER_SUBSCRIPTIONFieldMapper = new DRIVER_SUBSCRIPTION.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // readObject gives the nested object's reader to the callback, which delegates to
                // the single field mapper held by this Mapper.
                final DRIVER_SUBSCRIPTION DRIVER_SUBSCRIPTION = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<DRIVER_SUBSCRIPTION>() {
                    @Override
                    public DRIVER_SUBSCRIPTION read(ResponseReader reader) {
                        return dRIVER_SUBSCRIPTIONFieldMapper.map(reader);
                    }
                });
                return new Data(DRIVER_SUBSCRIPTION);
            }
        }
    }

    public static class DRIVER_SUBSCRIPTION {
        /**
         * Order matters: the Mapper reads and the marshaller writes by index, with [0] __typename
         * (required), [1] type and [2] demand (both optional).
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("type", "type", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forObject("demand", "demand", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final DRIVER_SUSBSCRIPTION_TYPE type;

        @Nullable
        final Demand demand;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public DRIVER_SUBSCRIPTION(@NotNull String __typename, @Nullable DRIVER_SUSBSCRIPTION_TYPE type, @Nullable Demand demand) {
            // __typename is the only required field; a null fails here with the given message
            // instead of later in equals or hashCode.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.type = type;
            this.demand = demand;
        }

        @Nullable
        public Demand demand() {
            return this.demand;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    // The enum is written as its raw string, the same form the Mapper converts
                    // back with safeValueOf.
                    writer.writeString($responseFields[1], type != null ? type.rawValue() : null);
                    writer.writeObject($responseFields[2], demand != null ? demand.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "DRIVER_SUBSCRIPTION{"
                        + "__typename=" + __typename + ", "
                        + "type=" + type + ", "
                        + "demand=" + demand
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof DRIVER_SUBSCRIPTION) {
                DRIVER_SUBSCRIPTION that = (DRIVER_SUBSCRIPTION) o;
                // __typename is compared directly because the constructor guarantees it is
                // non-null; type and demand may be null, and a null matches only another null.
                return this.__typename.equals(that.__typename)
                        && ((this.type == null) ? (that.type == null) : this.type.equals(that.type))
                        && ((this.demand == null) ? (that.demand == null) : this.demand.equals(that.demand));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Starts from 1000003, XORs in the __typename hash, multiplies by 1000003, XORs in
                // the type hash, multiplies again and XORs in the demand hash. A null field
                // contributes 0, and int multiplication wraps on overflow.
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (type == null) ? 0 : type.hashCode();
                h *= 1000003;
                h ^= (demand == null) ? 0 : demand.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<DRIVER_SUBSCRIPTION> {
            final Demand.Mapper demandFieldMapper = new Demand.Mapper();

            @Override
            public DRIVER_SUBSCRIPTION map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                // The type arrives as a plain string; null stays null, and any other value goes
                // through DRIVER_SUSBSCRIPTION_TYPE.safeValueOf.
                final String typeStr = reader.readString($responseFields[1]);
                final DRIVER_SUSBSCRIPTION_TYPE type = typeStr != null ? DRIVER_SUSBSCRIPTION_TYPE.safeValueOf(typeStr) : null;
                final Demand demand = reader.readObject($responseFields[2], new ResponseReader.ObjectReader<Demand>() {
                    @Override
                    public Demand read(ResponseReader reader) {
                        return demandFieldMapper.map(reader);
                    }
                });
                return new DRIVER_SUBSCRIPTION(__typename, type, demand);
            }
        }
    }

    public static class Demand {
        /**
         * Entry [1] is not a separate field: it is the fragment entry keyed on __typename with
         * type condition Demand, which readConditional uses to decide whether the fragment fields
         * apply.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forFragment("__typename", "__typename", Arrays.asList("Demand"))
        };

        @NotNull
        final String __typename;

        @NotNull
        final Fragments fragments;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Demand(@NotNull String __typename, @NotNull Fragments fragments) {
            // Both parts are required, and Fragments.Mapper already rejects a missing Results, so
            // every Demand carries one.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.fragments = Utils.checkNotNull(fragments, "fragments == null");
        }

        @NotNull
        public Fragments fragments() {
            return this.fragments;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    // Fragment fields are written right after __typename into the same writer,
                    // flattening them back into the demand object.
                    fragments.marshaller().marshal(writer);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Demand{"
                        + "__typename=" + __typename + ", "
                        + "fragments=" + fragments
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Demand) {
                Demand that = (Demand) o;
                return this.__typename.equals(that.__typename)
                        && this.fragments.equals(that.fragments);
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
                h ^= fragments.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Demand> {
            final Fragments.Mapper fragmentsFieldMapper = new Fragments.Mapper();

            @Override
            public Demand map(ResponseReader reader) {
                // __typename is read first; readConditional then reads the same __typename value
                // and passes it to the callback as conditionalType, which Fragments.Mapper uses to
                // choose the fragment.
                final String __typename = reader.readString($responseFields[0]);
                final Fragments fragments = reader.readConditional($responseFields[1], new ResponseReader.ConditionalTypeReader<Fragments>() {
                    @Override
                    public Fragments read(String conditionalType, ResponseReader reader) {
                        return fragmentsFieldMapper.map(reader, conditionalType);
                    }
                });
                return new Demand(__typename, fragments);
            }
        }

        /**
         * Holds the fragments spread into Demand; here that is only Results, which the constructor
         * requires to be non-null.
         */
        public static class Fragments {
            @NotNull
            final Results results;

            private transient volatile String $toString;

            private transient volatile int $hashCode;

            private transient volatile boolean $hashCodeMemoized;

            public Fragments(@NotNull Results results) {
                this.results = Utils.checkNotNull(results, "results == null");
            }

            @NotNull
            public Results results() {
                return this.results;
            }

            public ResponseFieldMarshaller marshaller() {
                return new ResponseFieldMarshaller() {
                    @Override
                    public void marshal(ResponseWriter writer) {
                        // The fragment's fields sit at the same level as __typename, so Results writes
                        // itself into this object's writer.
                        final Results $results = results;
                        if ($results != null) {
                            $results.marshaller().marshal(writer);
                        }
                    }
                };
            }

            @Override
            public String toString() {
                if ($toString == null) {
                    $toString = "Fragments{"
                            + "results=" + results
                            + "}";
                }
                return $toString;
            }

            @Override
            public boolean equals(Object o) {
                if (o == this) {
                    return true;
                }
                if (o instanceof Fragments) {
                    Fragments that = (Fragments) o;
                    return this.results.equals(that.results);
                }
                return false;
            }

            @Override
            public int hashCode() {
                if (!$hashCodeMemoized) {
                    int h = 1;
                    h *= 1000003;
                    h ^= results.hashCode();
                    $hashCode = h;
                    $hashCodeMemoized = true;
                }
                return $hashCode;
            }

            public static final class Mapper implements FragmentResponseFieldMapper<Fragments> {
                final Results.Mapper resultsFieldMapper = new Results.Mapper();

                @Override
                public Fragments map(ResponseReader reader, @NotNull String conditionalType) {
                    // Results applies only to a Demand; any other __typename leaves it null and the
                    // check below rejects the object.
                    Results results = null;
                    // The Results mapper reads from the same reader as Demand, since fragment
                    // fields sit beside __typename rather than in a nested object.
                    if (Results.POSSIBLE_TYPES.contains(conditionalType)) {
                        results = resultsFieldMapper.map(reader);
                    }
                    // The exception carries the message "results == null" and propagates out of
                    // each enclosing map call, so no Demand is built without its fragment data.
                    return new Fragments(Utils.checkNotNull(results, "results == null"));
                }
            }
        }
    }
}
