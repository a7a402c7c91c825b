/*
 * Common JPA repository base for entities with Long ids; Spring creates no bean for it.
 */
package cz.velvavik.simpletimer.data;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface BaseRepository<T> extends JpaRepository<T, Long> {
}
