package cz.velvavik.simpletimer.data;

/**
 * Shared base of the services, holding the repository of their entity.
 */
public abstract class BaseService<T extends BaseEntity, R extends BaseRepository<T>> {

  private final R repository;

  protected BaseService(R repository) {
    this.repository = repository;
  }

  public R getRepository() {
    return repository;
  }
}
