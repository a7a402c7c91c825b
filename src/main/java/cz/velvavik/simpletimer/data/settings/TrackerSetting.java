/*
 * Persistent record of one tracker connection, kept as plain strings with a getter and setter each
 * and no checks, so any field stays null until it is set; the id and equality come from
 * BaseEntity.
 */
package cz.velvavik.simpletimer.data.settings;

import cz.velvavik.simpletimer.data.BaseEntity;

import jakarta.persistence.Entity;

/**
 * Connection to a tracker: the base URL with the user name and token it accepts, and the query that
 * fetches the current tasks.
 */
@Entity
public class TrackerSetting extends BaseEntity {

  private String name;
  private String description;
  private String baseUrl;
  private String username;
  private String token;
  /**
   * Holds a query rather than an address: the tests store a filter such as "status != Done", and a
   * blank value leads to the default set of current tasks.
   */
  private String fetchUrl;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getFetchUrl() {
    return fetchUrl;
  }

  public void setFetchUrl(String fetchUrl) {
    this.fetchUrl = fetchUrl;
  }
}
