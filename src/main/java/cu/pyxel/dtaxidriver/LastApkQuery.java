/*
 * Describes a GraphQL query with no parameters that asks for the list of app versions, and turns
 * its JSON answer into immutable objects through the Apollo library. The client sends
 * queryDocument() with empty variables. It then calls responseFieldMapper() to get a Data.Mapper,
 * which reads the apkList field and passes each list entry to one shared ApkList.Mapper. Each
 * nested class keeps a static $responseFields array, and its mapper and marshaller index the same
 * positions, so reading and writing keep the same field order.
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
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Published versions of the app, newest first.
 */
public final class LastApkQuery implements Query<LastApkQuery.Data, LastApkQuery.Data, Operation.Variables> {
    /**
     * A single constant that name() returns, so all instances of this query report the same
     * operation name.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "LastApk";
        }
    };

    /**
     * The query document declares no variables, so the library's shared empty instance is used and
     * nothing is marshalled as input.
     */
    private final Operation.Variables variables = Operation.EMPTY_VARIABLES;

    @Override
    public String operationId() {
        // SHA-256 of queryDocument(); it changes whenever the document does.
        return "31cca614a808ccb2b67373178e2bb9e94006b5cfe5db6b4014c8fd03d34b016f";
    }

    @Override
    public String queryDocument() {
        // The selection asks for __typename as well as the version fields. That is why ApkList
        // requires __typename while versionCode and versionName may be absent.
        return "query LastApk {\n"
                + "  apkList {\n"
                + "    __typename\n"
                + "    versionCode\n"
                + "    versionName\n"
                + "  }\n"
                + "}";
    }

    @Override
    public Operation.Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<LastApkQuery.Data> responseFieldMapper() {
        return new LastApkQuery.Data.Mapper();
    }

    /**
     * Data already is the type callers receive, so no conversion happens here. The second type
     * parameter of Query is the same class.
     */
    @Override
    public LastApkQuery.Data wrapData(LastApkQuery.Data data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    public static class Data implements Operation.Data {
        /**
         * The one entry, apkList, is declared nullable by the true argument. A null list in the
         * answer therefore yields a Data with a null apkList instead of an error.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forList("apkList", "apkList", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @Nullable
        final List<ApkList> apkList;

        /**
         * Holds the toString result, built on the first call. The fields are final, so the cached
         * text never goes stale, and volatile lets other threads see it. Two threads may both
         * build it, but they build equal strings.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        /**
         * A separate flag is used instead of testing $hashCode for zero. A real hash can be zero
         * and would otherwise be recomputed on every call.
         */
        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable List<ApkList> apkList) {
            this.apkList = apkList;
        }

        @Nullable
        public List<ApkList> apkList() {
            return this.apkList;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // Each list element is cast to ApkList and written through its own marshaller.
                    // The list must therefore hold only ApkList items, or the cast fails.
                    writer.writeList($responseFields[0], apkList, new ResponseWriter.ListWriter() {
                        @Override
                        public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
                            for (Object item : items) {
                                listItemWriter.writeObject(((ApkList) item).marshaller());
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
                        + "apkList=" + apkList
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
                return ((this.apkList == null) ? (that.apkList == null) : this.apkList.equals(that.apkList));
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!$hashCodeMemoized) {
                int h = 1;
                // Worked number: with a null apkList, h = 1 * 1000003 ^ 0 = 1000003. Otherwise the
                // list's own hashCode is folded in, and that hash combines each element's cached
                // hash.
                h *= 1000003;
                h ^= (apkList == null) ? 0 : apkList.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * One mapper is reused for every list element. It keeps no state between calls, so
             * sharing it is enough.
             */
            final ApkList.Mapper apkListFieldMapper = new ApkList.Mapper();

            @Override
            public Data map(ResponseReader reader) {
                // readList calls this ListReader once per element. Each element is read as an
                // object and handed to the shared ApkList mapper.
                final List<ApkList> apkList = reader.readList($responseFields[0], new ResponseReader.ListReader<ApkList>() {
                    @Override
                    public ApkList read(ResponseReader.ListItemReader listItemReader) {
                        return listItemReader.readObject(new ResponseReader.ObjectReader<ApkList>() {
                            @Override
                            public ApkList read(ResponseReader reader) {
                                return apkListFieldMapper.map(reader);
                            }
                        });
                    }
                });
                return new Data(apkList);
            }
        }
    }

    public static class ApkList {
        /**
         * Order matters: the Mapper reads indexes 0, 1 and 2, and the marshaller writes the same
         * indexes. __typename is non-nullable (false), while both version fields are nullable.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("versionCode", "versionCode", null, true, Collections.<ResponseField.Condition>emptyList()),
                ResponseField.forString("versionName", "versionName", null, true, Collections.<ResponseField.Condition>emptyList())
        };

        @NotNull
        final String __typename;

        @Nullable
        final String versionCode;

        @Nullable
        final String versionName;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public ApkList(@NotNull String __typename, @Nullable String versionCode, @Nullable String versionName) {
            // Throws with the given message when __typename is null. An answer lacking it
            // therefore fails during mapping, not later when the object is used.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.versionCode = versionCode;
            this.versionName = versionName;
        }

        @Nullable
        public String versionCode() {
            return this.versionCode;
        }

        @Nullable
        public String versionName() {
            return this.versionName;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeString($responseFields[1], versionCode);
                    writer.writeString($responseFields[2], versionName);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "ApkList{"
                        + "__typename=" + __typename + ", "
                        + "versionCode=" + versionCode + ", "
                        + "versionName=" + versionName
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof ApkList) {
                ApkList that = (ApkList) o;
                return this.__typename.equals(that.__typename)
                        && ((this.versionCode == null) ? (that.versionCode == null) : this.versionCode.equals(that.versionCode))
                        && ((this.versionName == null) ? (that.versionName == null) : this.versionName.equals(that.versionName));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Worked number: start at 1, then for each field multiply by 1000003 and xor in its
            // hash, with null counting as 0. For a version entry whose two version fields are
            // null, only __typename's hash and the three multiplies shape the result.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= (versionCode == null) ? 0 : versionCode.hashCode();
                h *= 1000003;
                h ^= (versionName == null) ? 0 : versionName.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<ApkList> {
            @Override
            public ApkList map(ResponseReader reader) {
                // Fields are read in array order. versionCode arrives as a string, not a number,
                // so comparing versions numerically needs a parse by the caller.
                final String __typename = reader.readString($responseFields[0]);
                final String versionCode = reader.readString($responseFields[1]);
                final String versionName = reader.readString($responseFields[2]);
                return new ApkList(__typename, versionCode, versionName);
            }
        }
    }
}
