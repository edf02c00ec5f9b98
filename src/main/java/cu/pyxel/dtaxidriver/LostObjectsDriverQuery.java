/*
 * Builds a GraphQL query that sends one driver ID and reads back a nullable list of demand
 * objects, each turned into a typed record through the Results fragment. The constructor or
 * Builder.build() checks the ID and wraps it in Variables, which exposes it both as a map and as a
 * custom ID input. The Apollo runtime calls responseFieldMapper() to get Data.Mapper, which walks
 * the list with DemandListLostFound.Mapper. That mapper reads __typename and then passes the same
 * reader on through Fragments.Mapper to Results.Mapper. The marshallers follow the same path in
 * reverse to write the objects back out, and Data, DemandListLostFound and Fragments each cache
 * their toString and hashCode after the first call.
 */
package cu.pyxel.dtaxidriver;

import com.apollographql.apollo.api.FragmentResponseFieldMapper;
import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ResponseWriter;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import cu.pyxel.dtaxidriver.fragment.Results;
import cu.pyxel.dtaxidriver.type.CustomType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The driver's demands on which a client reported a lost object. Each item is read through
 * the Results fragment, whose lostFound holds the report.
 */
public final class LostObjectsDriverQuery implements Query<LostObjectsDriverQuery.Data, LostObjectsDriverQuery.Data, LostObjectsDriverQuery.Variables> {
    /**
     * Shared constant returned by name(); its string matches the operation name written in
     * queryDocument(), so the two must be changed together.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "LostObjectsDriver";
        }
    };

    private final LostObjectsDriverQuery.Variables variables;

    /**
     * Rejects a null driverId before Variables is built, so variables is always set; the document
     * declares $driverId as ID!, so a null could not be sent anyway.
     */
    public LostObjectsDriverQuery(@NotNull String driverId) {
        Utils.checkNotNull(driverId, "driverId == null");
        variables = new LostObjectsDriverQuery.Variables(driverId);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "2be167c4e909b0161565d6066f3da295121d94b6e741f398075c5722594a7793";
    }

    @Override
    public String queryDocument() {
        // Results.FRAGMENT_DEFINITION is appended after the operation so the server gets the
        // definition behind the ...Results spread in the same request; removing either the spread
        // or the appended definition would break the query or the Results mapping.
        return "query LostObjectsDriver($driverId: ID!) {\n"
                + "  demandListLostFound(driverId: $driverId) {\n"
                + "    __typename\n"
                + "    ...Results\n"
                + "  }\n"
                + "}\n"
                + Results.FRAGMENT_DEFINITION;
    }

    @Override
    public LostObjectsDriverQuery.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<LostObjectsDriverQuery.Data> responseFieldMapper() {
        return new LostObjectsDriverQuery.Data.Mapper();
    }

    /**
     * The query's data type and the wrapped type are the same class here, so no conversion is
     * needed.
     */
    @Override
    public LostObjectsDriverQuery.Data wrapData(LostObjectsDriverQuery.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static LostObjectsDriverQuery.Builder builder() {
        return new LostObjectsDriverQuery.Builder();
    }

    /**
     * driverId(...) stores the value without checking it; the null check is deferred to build(),
     * so calling build() before setting an ID fails with "driverId == null".
     */
    public static final class Builder {
        @NotNull
        private String driverId;

        Builder() {
        }

        public LostObjectsDriverQuery.Builder driverId(@NotNull String driverId) {
            this.driverId = driverId;
            return this;
        }

        public LostObjectsDriverQuery build() {
            Utils.checkNotNull(driverId, "driverId == null");
            return new LostObjectsDriverQuery(driverId);
        }
    }

    /**
     * Holds the single driverId in two forms: as a map entry for valueMap() and as a marshaller
     * that writes it to the request.
     */
    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String driverId;

        /**
         * LinkedHashMap keeps the variables in insertion order; with one entry the order only
         * matters if more variables are added.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(@NotNull String driverId) {
            this.driverId = driverId;
            this.valueMap.put("driverId", driverId);
        }

        @Override
        public Map<String, Object> valueMap() {
            // Returns a read-only view, so callers cannot add or remove variables through it.
            return Collections.unmodifiableMap(valueMap);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    // Written with CustomType.ID rather than as a plain string, so whatever
                    // adapter the client has for the ID scalar decides its wire form.
                    writer.writeCustom("driverId", CustomType.ID, driverId);
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        /**
         * One list field whose driverId argument is a variable reference (kind "Variable",
         * variableName "driverId"), resolved by the runtime against Variables.valueMap(); the true
         * flag marks the list as optional, which is why demandListLostFound may be null.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forList("demandListLostFound", "demandListLostFound", new UnmodifiableMapBuilder<String, Object>(1)
                        .put("driverId", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "driverId")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable
        final List<DemandListLostFound> demandListLostFound;

        /**
         * These three caches are filled on first use; volatile makes a written value visible to
         * other threads, and a race only recomputes the same result.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable List<DemandListLostFound> demandListLostFound) {
            this.demandListLostFound = demandListLostFound;
        }

        @Nullable
        public List<DemandListLostFound> demandListLostFound() {
            return this.demandListLostFound;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // Each list element is cast to DemandListLostFound and written as a nested
                    // object through its own marshaller, so the list must hold only that type.
                    writer.writeList($responseFields[0], demandListLostFound, new ResponseWriter.ListWriter() {
                        @Override
                        public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
                            for (Object item : items) {
                                listItemWriter.writeObject(((DemandListLostFound) item).marshaller());
                            }
                        }
                    });
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "demandListLostFound=" + demandListLostFound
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
                // Null-safe comparison: two Data objects whose lists are both null are equal.
                return ((this.demandListLostFound == null) ? (that.demandListLostFound == null) : this.demandListLostFound.equals(that.demandListLostFound));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                // Starts at 1, multiplies by 1000003, then XORs in the list's hash; with a null
                // list the result is 1 * 1000003 ^ 0 = 1000003.
                int h = 1;
                h *= 1000003;
                h ^= (demandListLostFound == null) ? 0 : demandListLostFound.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * One item mapper is created per Data.Mapper and reused for every element of the list.
             */
            final DemandListLostFound.Mapper demandListLostFoundFieldMapper = new DemandListLostFound.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // Each element is read as a nested object and handed to the item mapper, so the
                // resulting list keeps the order of the response array.
                final List<DemandListLostFound> demandListLostFound = reader.readList($responseFields[0], new ResponseReader.ListReader<DemandListLostFound>() {
                    @Override
                    public DemandListLostFound read(ResponseReader.ListItemReader listItemReader) {
                        return listItemReader.readObject(new ResponseReader.ObjectReader<DemandListLostFound>() {
                            @Override
                            public DemandListLostFound read(ResponseReader reader) {
                                return demandListLostFoundFieldMapper.map(reader);
                            }
                        });
                    }
                });
                return new Data(demandListLostFound);
            }
        }
    }

    public static class DemandListLostFound {
        /**
         * The __typename string is required (false means not optional), and the fragment entry
         * restricts the Results view to objects whose __typename is "Demand"; readConditional uses
         * the second entry.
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

        /**
         * Both values are required; a null __typename or null fragments throws with the given
         * message, so a half-read object is never built.
         */
        public DemandListLostFound(@NotNull String __typename, @NotNull Fragments fragments) {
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
                    // __typename is written first, then the fragment writes its own fields into
                    // the same object, matching how they sit side by side in the response.
                    writer.writeString($responseFields[0], __typename);
                    fragments.marshaller().marshal(writer);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "DemandListLostFound{"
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
            if (o instanceof DemandListLostFound) {
                DemandListLostFound that = (DemandListLostFound) o;
                return this.__typename.equals(that.__typename)
                        && this.fragments.equals(that.fragments);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Two rounds of multiply then XOR, with int overflow wrapping; for example, with type
            // hash t and fragment hash f the result is ((1 * 1000003) ^ t) * 1000003 ^ f.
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

        public static final class Mapper implements ResponseFieldMapper<DemandListLostFound> {
            final Fragments.Mapper fragmentsFieldMapper = new Fragments.Mapper();

            @Override
            public DemandListLostFound map(ResponseReader reader) {
                // __typename must be read before the conditional read, which passes that type
                // string to the callback as conditionalType.
                final String __typename = reader.readString($responseFields[0]);
                final Fragments fragments = reader.readConditional($responseFields[1], new ResponseReader.ConditionalTypeReader<Fragments>() {
                    @Override
                    public Fragments read(String conditionalType, ResponseReader reader) {
                        // The same reader is passed on, so Fragments.Mapper reads the fragment's
                        // fields from this object and not from a nested one.
                        return fragmentsFieldMapper.map(reader, conditionalType);
                    }
                });
                return new DemandListLostFound(__typename, fragments);
            }
        }

        /**
         * Groups the fragment views of one list item; Results is the only one, and the constructor
         * requires it.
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
                    // results is never null after construction, so it can be compared without a
                    // null guard.
                    return this.results.equals(that.results);
                }
                return false;
            }

            @Override
            public int hashCode() {
                if (!$hashCodeMemoized) {
                    int h = 1;
                    h *= 1000003;
                    // A single field, so the hash is 1000003 ^ results.hashCode().
                    h ^= results.hashCode();
                    $hashCode = h;
                    $hashCodeMemoized = true;
                }
                return $hashCode;
            }

            public static final class Mapper implements FragmentResponseFieldMapper<Fragments> {
                /**
                 * Created once per Fragments.Mapper and reused for every item it maps.
                 */
                final Results.Mapper resultsFieldMapper = new Results.Mapper();

                @Override
                public Fragments map(ResponseReader reader, @NotNull String conditionalType) {
                    // Results applies only to a Demand; any other __typename leaves it null and the
                    // check below rejects the object.
                    Results results = null;
                    if (Results.POSSIBLE_TYPES.contains(conditionalType)) {
                        results = resultsFieldMapper.map(reader);
                    }
                    return new Fragments(Utils.checkNotNull(results, "results == null"));
                }
            }
        }
    }
}
