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
import cu.pyxel.dtaxidriver.type.DemandState;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The driver's own demands in the given states, whatever their date. Each item is read
 * through the Results fragment.
 */
public final class DemandByDriverQuery implements Query<DemandByDriverQuery.Data, DemandByDriverQuery.Data, DemandByDriverQuery.Variables> {
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "DemandByDriver";
        }
    };

    private final DemandByDriverQuery.Variables variables;

    public DemandByDriverQuery(@NotNull List<DemandState> states) {
        Utils.checkNotNull(states, "states == null");
        variables = new DemandByDriverQuery.Variables(states);
    }

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "e1cf63fe4667e54695dcd2cac8aba46fb86dccd0a63e27788bc11e8859148959";
    }

    @Override
    public String queryDocument() {
        return "query DemandByDriver($states: [DemandState]!) {\n"
                + "  demandsByStatesWithoutDate(states: $states) {\n"
                + "    __typename\n"
                + "    ...Results\n"
                + "  }\n"
                + "}\n"
                + Results.FRAGMENT_DEFINITION;
    }

    @Override
    public DemandByDriverQuery.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<DemandByDriverQuery.Data> responseFieldMapper() {
        return new DemandByDriverQuery.Data.Mapper();
    }

    @Override
    public DemandByDriverQuery.Data wrapData(DemandByDriverQuery.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static DemandByDriverQuery.Builder builder() {
        return new DemandByDriverQuery.Builder();
    }

    public static final class Builder {
        @NotNull
        private List<DemandState> states;

        Builder() {
        }

        public DemandByDriverQuery.Builder states(@NotNull List<DemandState> states) {
            this.states = states;
            return this;
        }

        public DemandByDriverQuery build() {
            Utils.checkNotNull(states, "states == null");
            return new DemandByDriverQuery(states);
        }
    }

    public static final class Variables extends Operation.Variables {
        @NotNull
        private final List<DemandState> states;

        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(@NotNull List<DemandState> states) {
            this.states = states;
            this.valueMap.put("states", states);
        }

        @Override
        public Map<String, Object> valueMap() {
            return Collections.unmodifiableMap(valueMap);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    // Each state goes over the wire as its raw value, in the caller's order.
                    writer.writeList("states", new InputFieldWriter.ListWriter() {
                        @Override
                        public void write(InputFieldWriter.ListItemWriter listItemWriter) throws IOException {
                            for (DemandState $item : states) {
                                listItemWriter.writeString($item != null ? $item.rawValue() : null);
                            }
                        }
                    });
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        static final ResponseField[] $responseFields = {
                ResponseField.forList("demandsByStatesWithoutDate", "demandsByStatesWithoutDate", new UnmodifiableMapBuilder<String, Object>(1)
                        .put("states", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "states")
                                .build())
                        .build(), true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable
        final List<DemandsByStatesWithoutDate> demandsByStatesWithoutDate;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable List<DemandsByStatesWithoutDate> demandsByStatesWithoutDate) {
            this.demandsByStatesWithoutDate = demandsByStatesWithoutDate;
        }

        @Nullable
        public List<DemandsByStatesWithoutDate> demandsByStatesWithoutDate() {
            return this.demandsByStatesWithoutDate;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeList($responseFields[0], demandsByStatesWithoutDate, new ResponseWriter.ListWriter() {
                        @Override
                        public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
                            for (Object item : items) {
                                listItemWriter.writeObject(((DemandsByStatesWithoutDate) item).marshaller());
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
                        + "demandsByStatesWithoutDate=" + demandsByStatesWithoutDate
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
                return ((this.demandsByStatesWithoutDate == null) ? (that.demandsByStatesWithoutDate == null) : this.demandsByStatesWithoutDate.equals(that.demandsByStatesWithoutDate));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (demandsByStatesWithoutDate == null) ? 0 : demandsByStatesWithoutDate.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            final DemandsByStatesWithoutDate.Mapper demandsByStatesWithoutDateFieldMapper = new DemandsByStatesWithoutDate.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                final List<DemandsByStatesWithoutDate> demandsByStatesWithoutDate = reader.readList($responseFields[0], new ResponseReader.ListReader<DemandsByStatesWithoutDate>() {
                    @Override
                    public DemandsByStatesWithoutDate read(ResponseReader.ListItemReader listItemReader) {
                        return listItemReader.readObject(new ResponseReader.ObjectReader<DemandsByStatesWithoutDate>() {
                            @Override
                            public DemandsByStatesWithoutDate read(ResponseReader reader) {
                                return demandsByStatesWithoutDateFieldMapper.map(reader);
                            }
                        });
                    }
                });
                return new Data(demandsByStatesWithoutDate);
            }
        }
    }

    public static class DemandsByStatesWithoutDate {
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

        public DemandsByStatesWithoutDate(@NotNull String __typename, @NotNull Fragments fragments) {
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
                    fragments.marshaller().marshal(writer);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "DemandsByStatesWithoutDate{"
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
            if (o instanceof DemandsByStatesWithoutDate) {
                DemandsByStatesWithoutDate that = (DemandsByStatesWithoutDate) o;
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

        public static final class Mapper implements ResponseFieldMapper<DemandsByStatesWithoutDate> {
            final Fragments.Mapper fragmentsFieldMapper = new Fragments.Mapper();

            @Override
            public DemandsByStatesWithoutDate map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                final Fragments fragments = reader.readConditional($responseFields[1], new ResponseReader.ConditionalTypeReader<Fragments>() {
                    @Override
                    public Fragments read(String conditionalType, ResponseReader reader) {
                        return fragmentsFieldMapper.map(reader, conditionalType);
                    }
                });
                return new DemandsByStatesWithoutDate(__typename, fragments);
            }
        }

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
                    if (Results.POSSIBLE_TYPES.contains(conditionalType)) {
                        results = resultsFieldMapper.map(reader);
                    }
                    return new Fragments(Utils.checkNotNull(results, "results == null"));
                }
            }
        }
    }
}
