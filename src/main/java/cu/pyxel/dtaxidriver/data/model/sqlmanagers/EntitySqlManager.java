/*
 * Empty abstract base, bounded to Entity, that DemandSqlManager extends as a raw type.
 */
package cu.pyxel.dtaxidriver.data.model.sqlmanagers;

import cu.pyxel.dtaxidriver.data.model.entities.Entity;

public abstract class EntitySqlManager<E extends Entity> {
}
