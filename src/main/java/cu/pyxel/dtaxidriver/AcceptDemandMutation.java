/*
 * Builds the AcceptDemand GraphQL mutation and reads its response. The demand id is the only
 * variable, and the query text carries the Results fragment definition after the operation. The
 * response is read into Data, which holds an optional DemandAccepted that wraps the Results
 * fragment. Parsing runs top down through the nested Mapper classes: Data.Mapper reads the
 * demandAccepted object, and DemandAccepted.Mapper reads __typename and hands it to
 * Fragments.Mapper. Marshalling walks the same tree back into a ResponseWriter. Data,
 * DemandAccepted and Fragments are immutable and cache toString and hashCode on first use.
 */
package cu.pyxel.dtaxidriver;

import com.apollographql.apollo.api.FragmentResponseFieldMapper;
import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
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
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Accepts an offered or assigned demand; the accepted demand comes back through the Results
 * fragment.
 */
public final class AcceptDemandMutation implements Mutation<AcceptDemandMutation.Data, AcceptDemandMutation.Data, AcceptDemandMutation.Variables> {
    /**
     * One shared instance, returned by name(); its string must match the operation name written in
     * queryDocument().
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "AcceptDemand";
        }
    };

    /**
     * Set once in the constructor and never replaced, so every call to variables() returns the
     * same object.
     */
    private final AcceptDemandMutation.Variables variables;

    /**
     * Utils.checkNotNull throws a NullPointerException with the given message, so a Variables
     * object is never built around a null id.
     */
    public AcceptDemandMutation(@NotNull String demandId) {
        Utils.checkNotNull(demandId, "demandId == null");
        variables = new AcceptDemandMutation.Variables(demandId);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "84bc5f6ec88ce020328e3f39187209af661461054c31755c0507205dd60003c8";
    }

    @Override
    public String queryDocument() {
        // The fragment definition is appended after the operation's closing brace because a
        // GraphQL document must define every fragment it spreads; without it the server cannot
        // resolve ...Results.
        return "mutation AcceptDemand($demandId: ID!) {\n"
                + "  demandAccepted(demandId: $demandId) {\n"
                + "    __typename\n"
                + "    ...Results\n"
                + "  }\n"
                + "}\n"
                + Results.FRAGMENT_DEFINITION;
    }

    @Override
    public AcceptDemandMutation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<AcceptDemandMutation.Data> responseFieldMapper() {
        return new AcceptDemandMutation.Data.Mapper();
    }

    /**
     * Both the raw and the wrapped data type are Data, so the parsed object is returned unchanged.
     */
    @Override
    public AcceptDemandMutation.Data wrapData(AcceptDemandMutation.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static AcceptDemandMutation.Builder builder() {
        return new AcceptDemandMutation.Builder();
    }

    /**
     * Its field stays null until demandId() is called; build() checks it again, so a builder that
     * was never given an id fails there instead of producing a mutation.
     */
    public static final class Builder {
        @NotNull
        private String demandId;

        Builder() {
        }

        /**
         * Accepts null without complaint; the null is only rejected when build() runs.
         */
        public AcceptDemandMutation.Builder demandId(@NotNull String demandId) {
            this.demandId = demandId;
            return this;
        }

        public AcceptDemandMutation build() {
            Utils.checkNotNull(demandId, "demandId == null");
            return new AcceptDemandMutation(demandId);
        }
    }

    /**
     * Holds the variable in two forms: valueMap() for lookup by name, and marshaller() for writing
     * the variables object of the request.
     */
    public static final class Variables extends Operation.Variables {
        @NotNull
        private final String demandId;

        /**
         * transient keeps this derived map out of Java serialization, and LinkedHashMap keeps
         * variables in insertion order.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(@NotNull String demandId) {
            this.demandId = demandId;
            this.valueMap.put("demandId", demandId);
        }

        @Override
        public Map<String, Object> valueMap() {
            // Returns a read-only view over the live map, so callers cannot add or remove
            // variables.
            return Collections.unmodifiableMap(valueMap);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    // Written through the ID custom type rather than as a plain string, so
                    // whatever adapter is registered for ID does the encoding.
                    writer.writeCustom("demandId", CustomType.ID, demandId);
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("demandAccepted", "demandAccepted", new UnmodifiableMapBuilder<String, Object>(1)
                        .put("demandId", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "demandId")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        /**
         * Null whenever the server returns null for demandAccepted.
         */
        @Nullable
        final DemandAccepted demandAccepted;

        /**
         * Filled on the first toString() call; the fields are final, so the cached text stays
         * correct afterwards.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        /**
         * Written after $hashCode. Because both fields are volatile, a thread that reads this flag
         * as true also reads the stored hash. Two threads racing here compute the same value.
         */
        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable DemandAccepted demandAccepted) {
            this.demandAccepted = demandAccepted;
        }

        @Nullable
        public DemandAccepted demandAccepted() {
            return this.demandAccepted;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // When there is no demandAccepted, the writer gets null in place of a child
                    // marshaller.
                    writer.writeObject($responseFields[0], demandAccepted != null ? demandAccepted.marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "Data{"
                        + "demandAccepted=" + demandAccepted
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
                // Null-aware comparison: two Data objects are equal when both children are null or
                // when the children are equal.
                return ((this.demandAccepted == null) ? (that.demandAccepted == null) : this.demandAccepted.equals(that.demandAccepted));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Example: with demandAccepted null, h = (1 * 1000003) ^ 0 = 1000003, so every empty
            // Data hashes to 1000003.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (demandAccepted == null) ? 0 : demandAccepted.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * One child mapper is created per Data.Mapper and reused for every response it maps.
             */
            final DemandAccepted.Mapper demandAcceptedFieldMapper = new DemandAccepted.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // readObject calls the ObjectReader only when the object is present, so a null
                // demandAccepted ends up as a null field without reaching DemandAccepted.Mapper.
                final DemandAccepted demandAccepted = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<DemandAccepted>() {
                    @Override
                    public DemandAccepted read(ResponseReader reader) {
                        return demandAcceptedFieldMapper.map(reader);
                    }
                });
                return new Data(demandAccepted);
            }
        }
    }

    public static class DemandAccepted {
        /**
         * Read in this order: first __typename as a required string (false means not optional),
         * then a fragment entry whose type-condition list names Demand, the type on which
         * ...Results is spread.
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

        public DemandAccepted(@NotNull String __typename, @NotNull Fragments fragments) {
            // Both parts are required, so a response that lacks __typename or yields no fragments
            // fails here with a NullPointerException.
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
                    // The fragment's fields go into the same writer right after __typename, not
                    // into a nested object.
                    fragments.marshaller().marshal(writer);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "DemandAccepted{"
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
            if (o instanceof DemandAccepted) {
                DemandAccepted that = (DemandAccepted) o;
                return this.__typename.equals(that.__typename)
                        && this.fragments.equals(that.fragments);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the two fields: h = ((1 * 1000003) ^ typenameHash) * 1000003 ^ fragmentsHash,
            // with int multiplication wrapping on overflow.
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

        public static final class Mapper implements ResponseFieldMapper<DemandAccepted> {
            final Fragments.Mapper fragmentsFieldMapper = new Fragments.Mapper();

            @Override
            public DemandAccepted map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                // readConditional passes the object's __typename to the callback as
                // conditionalType, and that value decides which fragments Fragments.Mapper reads.
                final Fragments fragments = reader.readConditional($responseFields[1], new ResponseReader.ConditionalTypeReader<Fragments>() {
                    @Override
                    public Fragments read(String conditionalType, ResponseReader reader) {
                        return fragmentsFieldMapper.map(reader, conditionalType);
                    }
                });
                return new DemandAccepted(__typename, fragments);
            }
        }

        /**
         * Groups the fragments spread on demandAccepted. Results is the only one, and it is
         * required.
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
                /**
                 * Created once per Fragments.Mapper and reused across reads.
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
