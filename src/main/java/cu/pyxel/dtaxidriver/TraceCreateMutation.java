/*
 * Describes the TraceCreate GraphQL mutation for the Apollo client: it sends a TraceInput as the
 * variable traceInput and reads back the created trace's __typename and id. A caller builds it
 * directly or through Builder. Variables holds the input and writes it out through its marshaller,
 * while queryDocument supplies the text the server runs. On the response side Data.Mapper reads
 * the traceCreate object through TraceCreate.Mapper. Both data classes can also marshal themselves
 * back, using the same static $responseFields arrays, so those field names and arguments must stay
 * in step with the query text.
 */
package cu.pyxel.dtaxidriver;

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

import cu.pyxel.dtaxidriver.type.CustomType;
import cu.pyxel.dtaxidriver.type.TraceInput;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings ("all")
public final class TraceCreateMutation implements Mutation<TraceCreateMutation.Data, TraceCreateMutation.Data, TraceCreateMutation.Variables> {

	// Built once in the static block; name() returns this shared instance for every mutation
	// object.
	public static final OperationName OPERATION_NAME;
	static {
		OPERATION_NAME = new OperationName() {
			public String name() {
				return "TraceCreate";
			}
		};
	}
	private final TraceCreateMutation.Variables variables;

	// Rejects a null input here, so Variables never holds null.
	public TraceCreateMutation(@NotNull TraceInput traceInput) {
		Utils.checkNotNull(traceInput, "traceInput == null");
		variables = new TraceCreateMutation.Variables(traceInput);
	}

	@Override
	public TraceCreateMutation.Variables variables() {
		return variables;
	}

	@Override
	public ResponseFieldMapper<TraceCreateMutation.Data> responseFieldMapper() {
		return new TraceCreateMutation.Data.Mapper();
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public OperationName name() {
		return OPERATION_NAME;
	}

	@Override
	public String operationId() {
		return "0808d2cab717b5b8968794468a57e60fdc7da6cba5473f8d89a51e690835c5a8";
	}

	@Override
	public String queryDocument() {
		// The argument name resource and the variable name traceInput must match the argument map
		// in Data.$responseFields and the key used in Variables.
		return "mutation TraceCreate($traceInput: TraceInput!) {\n"
				+ "  traceCreate(resource: $traceInput) {\n"
				+ "    __typename\n"
				+ "    id\n"
				+ "  }\n"
				+ "}";
	}

	@Override
	public TraceCreateMutation.Data wrapData(TraceCreateMutation.Data data) {
		// Data is both the raw and the wrapped type, so it is passed through unchanged.
		return data;
	}

	public static class Data implements Operation.Data {

		/**
		 * Declares traceCreate as an optional object field (the true flag) whose resource argument
		 * is a reference to the variable traceInput, mirroring the query text.
		 */
		static final ResponseField[] $responseFields = { ResponseField.forObject("traceCreate", "traceCreate", new UnmodifiableMapBuilder<String, Object>(1).put("resource", new UnmodifiableMapBuilder<String, Object>(2).put("kind", "Variable").put("variableName", "traceInput").build()).build(), true, Collections.emptyList()) };

		@Nullable final TraceCreateMutation.TraceCreate traceCreate;

		/**
		 * Caches for toString and hashCode. The fields they depend on are final, so a cached value
		 * never goes stale, and two threads racing here only compute the same value twice.
		 */
		private transient volatile String $toString;
		private transient volatile int $hashCode;
		private transient volatile boolean $hashCodeMemoized;

		public Data(@Nullable TraceCreateMutation.TraceCreate traceCreate) {
			this.traceCreate = traceCreate;
		}

		@SuppressWarnings ("SimplifiableIfStatement")
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (o instanceof TraceCreateMutation.Data) {
				TraceCreateMutation.Data that = (TraceCreateMutation.Data) o;
				// Null-safe comparison: two Data objects that both have a null traceCreate are
				// equal.
				return ((this.traceCreate == null) ? (that.traceCreate == null) : this.traceCreate.equals(that.traceCreate));
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Multiply-then-XOR starting from 1; with traceCreate null the result is 1 * 1000003 ^
			// 0 = 1000003.
			if (!$hashCodeMemoized) {
				int h = 1;
				h *= 1000003;
				h ^= (traceCreate == null) ? 0 : traceCreate.hashCode();
				$hashCode = h;
				$hashCodeMemoized = true;
			}
			return $hashCode;
		}

		@Override
		public String toString() {
			if ($toString == null) {
				$toString = "Data{"
						+ "traceCreate=" + traceCreate + "}";
			}
			return $toString;
		}

		@Override
		public ResponseFieldMarshaller marshaller() {
			return new ResponseFieldMarshaller() {
				@Override
				public void marshal(ResponseWriter writer) {
					// Writes null for the field when traceCreate is absent instead of asking for a
					// nested marshaller.
					writer.writeObject($responseFields[0], traceCreate != null ? traceCreate.marshaller() : null);
				}
			};
		}

		public static final class Mapper implements ResponseFieldMapper<TraceCreateMutation.Data> {

			/**
			 * Created once per Mapper and reused for every response it maps.
			 */
			final TraceCreateMutation.TraceCreate.Mapper traceCreateFieldMapper = new TraceCreateMutation.TraceCreate.Mapper();

			@Override
			public TraceCreateMutation.Data map(ResponseReader reader) {
				// Hands the nested object's fields to TraceCreate.Mapper through an ObjectReader.
				final TraceCreateMutation.TraceCreate traceCreate = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<TraceCreateMutation.TraceCreate>() {
					@Override
					public TraceCreateMutation.TraceCreate read(ResponseReader reader) {
						return traceCreateFieldMapper.map(reader);
					}
				});

				return new TraceCreateMutation.Data(traceCreate);
			}

		}

	}

	public static class TraceCreate {

		/**
		 * Index 0 is the required __typename string and index 1 the optional id, read through the
		 * ID custom type. The marshaller and Mapper refer to these by index, so the order matters.
		 */
		static final ResponseField[] $responseFields =
				{ ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
						ResponseField.forCustomType("id", "id", null, true, CustomType.ID, Collections.emptyList()) };

		@NotNull final String __typename;

		@Nullable final String id;

		private transient volatile String $toString;
		private transient volatile int $hashCode;
		private transient volatile boolean $hashCodeMemoized;

		public TraceCreate(@NotNull String __typename, @Nullable String id) {
			// __typename is required and checked, while id may be null.
			this.__typename = Utils.checkNotNull(__typename, "__typename == null");
			this.id = id;
		}

		@SuppressWarnings ("SimplifiableIfStatement")
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (o instanceof TraceCreateMutation.TraceCreate) {
				TraceCreateMutation.TraceCreate that = (TraceCreateMutation.TraceCreate) o;
				return this.__typename.equals(that.__typename)
						&& ((this.id == null) ? (that.id == null) : this.id.equals(that.id));
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Same pattern as Data.hashCode, folding in __typename and then id; a null id
			// contributes 0 in the last step.
			if (!$hashCodeMemoized) {
				int h = 1;
				h *= 1000003;
				h ^= __typename.hashCode();
				h *= 1000003;
				h ^= (id == null) ? 0 : id.hashCode();
				$hashCode = h;
				$hashCodeMemoized = true;
			}
			return $hashCode;
		}

		@Override
		public String toString() {
			if ($toString == null) {
				$toString = "TraceCreate{"
						+ "__typename=" + __typename + ", "
						+ "id=" + id + "}";
			}
			return $toString;
		}

		public ResponseFieldMarshaller marshaller() {
			return new ResponseFieldMarshaller() {
				@Override
				public void marshal(ResponseWriter writer) {
					writer.writeString($responseFields[0], __typename);
					// The cast is needed because writeCustom takes a CustomTypeField; it holds
					// because index 1 was built with forCustomType.
					writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
				}
			};
		}

		public static final class Mapper implements ResponseFieldMapper<TraceCreateMutation.TraceCreate> {

			@Override
			public TraceCreateMutation.TraceCreate map(ResponseReader reader) {
				final String __typename = reader.readString($responseFields[0]);
				// Same cast as in the marshaller; the ID value comes back as a String.
				final String id = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
				return new TraceCreateMutation.TraceCreate(__typename, id);
			}
		}

	}

	public static final class Variables extends Operation.Variables {

		/**
		 * Transient because it only mirrors traceInput for valueMap(); LinkedHashMap keeps keys in
		 * insertion order.
		 */
		private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

		@NotNull private final TraceInput traceInput;

		Variables(@NotNull TraceInput traceInput) {
			this.traceInput = traceInput;
			this.valueMap.put("traceInput", traceInput);
		}

		public Map<String, Object> valueMap() {
			// Callers get a read-only view and cannot add or remove variables.
			return Collections.unmodifiableMap(valueMap);
		}

		public InputFieldMarshaller marshaller() {
			return new InputFieldMarshaller() {
				public void marshal(InputFieldWriter writer) throws IOException {
					// Serialises the input through TraceInput's own marshaller, under the same
					// traceInput key the query uses.
					writer.writeObject("traceInput", traceInput.marshaller());
				}
			};
		}
	}

	public static final class Builder {

		/**
		 * Stays null until traceInput() is called; build() checks it.
		 */
		@NotNull private TraceInput traceInput;

		Builder() {
		}

		public Builder traceInput(@NotNull TraceInput traceInput) {
			this.traceInput = traceInput;
			return this;
		}

		public TraceCreateMutation build() {
			// Fails before construction if traceInput was never set.
			Utils.checkNotNull(traceInput, "traceInput == null");
			return new TraceCreateMutation(traceInput);
		}
	}
}
