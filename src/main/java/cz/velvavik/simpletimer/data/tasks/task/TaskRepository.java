/*
 * Spring Data repository for Task with derived queries on the idle flag, exact name and
 * case-insensitive name prefix.
 */
package cz.velvavik.simpletimer.data.tasks.task;

import cz.velvavik.simpletimer.data.BaseRepository;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface TaskRepository extends BaseRepository<Task> {
  List<Task> findByIdleTask(boolean idleTask);
  List<Task> findByName(String name);
  List<Task> findByNameStartingWithIgnoreCase(String name);
}
