/*
 * Holds an optional driver annotation and alarm lead time, sent together as a GraphQL input
 * object. Builder starts both fields absent and wraps each setter argument in an Input, and
 * build() freezes them into an immutable object. marshaller() then writes only the fields that
 * were set. equals and hashCode compare the Input wrappers, and the hash is computed once and
 * cached.
 */
package cu.pyxel.dtaxidriver.type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.InputType;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public final class DemandDriverInput implements InputType {
  private final Input<String> driverAnnotation;

  private final Input<Integer> alarmTimeBefore;

  private transient volatile int hashCode;

  private transient volatile boolean hashCodeMemoized;

  DemandDriverInput(Input<String> driverAnnotation, Input<Integer> alarmTimeBefore) {
    this.driverAnnotation = driverAnnotation;
    this.alarmTimeBefore = alarmTimeBefore;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        // A field never passed to the builder stays absent and is left out entirely. A field set
        // to null is still written, as an explicit null.
        if (driverAnnotation.defined) {
          writer.writeString("driverAnnotation", driverAnnotation.value);
        }
        if (alarmTimeBefore.defined) {
          writer.writeInt("alarmTimeBefore", alarmTimeBefore.value);
        }
      }
    };
  }

  @Override
  public int hashCode() {
    // The hash is computed once and cached, and since every field is final the cache never goes
    // stale. hashCode is stored before the volatile flag is set, so a thread that sees the flag
    // also sees the value, and racing threads simply compute the same number.
    if (!hashCodeMemoized) {
      int h = 1;
      h *= 1000003;
      h ^= driverAnnotation.hashCode();
      h *= 1000003;
      h ^= alarmTimeBefore.hashCode();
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
    if (o instanceof DemandDriverInput) {
      DemandDriverInput that = (DemandDriverInput) o;
      return this.driverAnnotation.equals(that.driverAnnotation)
               && this.alarmTimeBefore.equals(that.alarmTimeBefore);
    }
    return false;
  }

  public static final class Builder {
    /**
     * Fields start absent, so an untouched builder produces an input that writes nothing.
     */
    private Input<String> driverAnnotation = Input.absent();

    private Input<Integer> alarmTimeBefore = Input.absent();

    Builder() {
    }

    public Builder driverAnnotation(@Nullable String driverAnnotation) {
      this.driverAnnotation = Input.fromNullable(driverAnnotation);
      return this;
    }

    /**
     * Passing null sets the field to an explicit null rather than leaving it absent.
     */
    public Builder alarmTimeBefore(@Nullable Integer alarmTimeBefore) {
      this.alarmTimeBefore = Input.fromNullable(alarmTimeBefore);
      return this;
    }

    public DemandDriverInput build() {
      return new DemandDriverInput(driverAnnotation, alarmTimeBefore);
    }
  }
}
