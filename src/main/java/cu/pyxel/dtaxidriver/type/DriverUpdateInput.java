/*
 * Carries a partial driver update as a GraphQL input object: any of eleven fields, from position
 * and state to agency and version, may be sent or left out. Builder collects values wrapped in
 * Input, with every field starting absent, and build() passes them to the package-private
 * constructor to form an immutable object. marshaller() walks the fields and writes only the
 * defined ones, converting DriverState to its raw string and tagging ID-typed fields with
 * CustomType.ID. equals and hashCode compare every Input wrapper, and the hash is cached after it
 * is first computed.
 */
package cu.pyxel.dtaxidriver.type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.InputType;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public final class DriverUpdateInput implements InputType {
  private final Input<String> name;

  private final Input<Double> latitude;

  private final Input<Double> longitude;

  private final Input<DriverState> state;

  private final Input<String> carId;

  private final Input<String> callCenterId;

  private final Input<String> phone;

  private final Input<String> nomenclatorValueAgency;

  private final Input<Boolean> zombieDriver;

  private final Input<String> agencyId;

  private final Input<String> version;

  /**
   * These two fields cache hashCode(). They are transient so they are not serialized, and volatile
   * so that the memoized flag publishes the value to other threads.
   */
  private transient volatile int hashCode;

  private transient volatile boolean hashCodeMemoized;

  /**
   * Takes every field already wrapped. An absent Input means the field is omitted, while a defined
   * Input holding null means null is sent.
   */
  DriverUpdateInput(Input<String> name, Input<Double> latitude, Input<Double> longitude,
      Input<DriverState> state, Input<String> carId, Input<String> callCenterId,
      Input<String> phone, Input<String> nomenclatorValueAgency, Input<Boolean> zombieDriver,
      Input<String> agencyId, Input<String> version) {
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
    this.state = state;
    this.carId = carId;
    this.callCenterId = callCenterId;
    this.phone = phone;
    this.nomenclatorValueAgency = nomenclatorValueAgency;
    this.zombieDriver = zombieDriver;
    this.agencyId = agencyId;
    this.version = version;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        // Each field is guarded by its defined flag, so only values passed through the builder
        // reach the writer. A setter called with null still produces an explicit null entry.
        if (name.defined) {
          writer.writeString("name", name.value);
        }
        if (latitude.defined) {
          writer.writeDouble("latitude", latitude.value);
        }
        if (longitude.defined) {
          writer.writeDouble("longitude", longitude.value);
        }
        if (state.defined) {
          // DriverState is sent as its rawValue string, e.g. WORKING becomes "WORKING". A defined
          // null state is written as null.
          writer.writeString("state", state.value != null ? state.value.rawValue() : null);
        }
        if (carId.defined) {
          // ID-typed fields go through writeCustom with CustomType.ID, so the writer treats them
          // as the ID scalar instead of a plain string.
          writer.writeCustom("carId", CustomType.ID, carId.value != null ? carId.value : null);
        }
        if (callCenterId.defined) {
          writer.writeCustom("callCenterId", CustomType.ID, callCenterId.value != null ? callCenterId.value : null);
        }
        if (phone.defined) {
          writer.writeString("phone", phone.value);
        }
        if (nomenclatorValueAgency.defined) {
          writer.writeCustom("nomenclatorValueAgency", CustomType.ID, nomenclatorValueAgency.value != null ? nomenclatorValueAgency.value : null);
        }
        if (zombieDriver.defined) {
          writer.writeBoolean("zombieDriver", zombieDriver.value);
        }
        if (agencyId.defined) {
          writer.writeCustom("agencyId", CustomType.ID, agencyId.value != null ? agencyId.value : null);
        }
        if (version.defined) {
          writer.writeString("version", version.value);
        }
      }
    };
  }

  @Override
  public int hashCode() {
    // Folds the eleven Input hashes in field order: start at 1, multiply by 1000003, XOR in the
    // next hash, and repeat, with int overflow simply wrapping. If the first field hashes to 5,
    // the first step gives 1000003 ^ 5 = 1000006. The result is cached because every field is
    // final.
    if (!hashCodeMemoized) {
      int h = 1;
      h *= 1000003;
      h ^= name.hashCode();
      h *= 1000003;
      h ^= latitude.hashCode();
      h *= 1000003;
      h ^= longitude.hashCode();
      h *= 1000003;
      h ^= state.hashCode();
      h *= 1000003;
      h ^= carId.hashCode();
      h *= 1000003;
      h ^= callCenterId.hashCode();
      h *= 1000003;
      h ^= phone.hashCode();
      h *= 1000003;
      h ^= nomenclatorValueAgency.hashCode();
      h *= 1000003;
      h ^= zombieDriver.hashCode();
      h *= 1000003;
      h ^= agencyId.hashCode();
      h *= 1000003;
      h ^= version.hashCode();
      hashCode = h;
      hashCodeMemoized = true;
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DriverUpdateInput) {
      DriverUpdateInput that = (DriverUpdateInput) o;
      // Two inputs are equal only when all eleven Input wrappers match, each compared through
      // Input.equals.
      return this.name.equals(that.name)
               && this.latitude.equals(that.latitude)
               && this.longitude.equals(that.longitude)
               && this.state.equals(that.state)
               && this.carId.equals(that.carId)
               && this.callCenterId.equals(that.callCenterId)
               && this.phone.equals(that.phone)
               && this.nomenclatorValueAgency.equals(that.nomenclatorValueAgency)
               && this.zombieDriver.equals(that.zombieDriver)
               && this.agencyId.equals(that.agencyId)
               && this.version.equals(that.version);
    }
    return false;
  }

  public static final class Builder {
    /**
     * Every field starts absent, so a field the caller never sets is left out of the marshalled
     * input rather than sent as null.
     */
    private Input<String> name = Input.absent();

    private Input<Double> latitude = Input.absent();

    private Input<Double> longitude = Input.absent();

    private Input<DriverState> state = Input.absent();

    private Input<String> carId = Input.absent();

    private Input<String> callCenterId = Input.absent();

    private Input<String> phone = Input.absent();

    private Input<String> nomenclatorValueAgency = Input.absent();

    private Input<Boolean> zombieDriver = Input.absent();

    private Input<String> agencyId = Input.absent();

    private Input<String> version = Input.absent();

    Builder() {
    }

    public Builder name(@Nullable String name) {
      this.name = Input.fromNullable(name);
      return this;
    }

    public Builder latitude(@Nullable Double latitude) {
      this.latitude = Input.fromNullable(latitude);
      return this;
    }

    public Builder longitude(@Nullable Double longitude) {
      this.longitude = Input.fromNullable(longitude);
      return this;
    }

    public Builder state(@Nullable DriverState state) {
      this.state = Input.fromNullable(state);
      return this;
    }

    public Builder phone(@Nullable String phone) {
      this.phone = Input.fromNullable(phone);
      return this;
    }

    public Builder version(@Nullable String version) {
      this.version = Input.fromNullable(version);
      return this;
    }

    /**
     * Performs no validation. Every field may be absent, so an empty builder yields an input that
     * writes no fields.
     */
    public DriverUpdateInput build() {
      return new DriverUpdateInput(name, latitude, longitude, state, carId, callCenterId, phone, nomenclatorValueAgency, zombieDriver, agencyId, version);
    }
  }
}
