package cz.velvavik.simpletimer.data;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

/**
 * Shared base of all entities with a generated Long id. Two objects of the same row are equal,
 * even when two queries loaded them.
 */
@MappedSuperclass
public abstract class BaseEntity {

  @Id
  @GeneratedValue
  private Long id;

  public Long getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return id != null && id.equals(((BaseEntity) o).id);
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }
}
