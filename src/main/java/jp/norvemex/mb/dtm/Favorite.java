package jp.norvemex.mb.dtm;

/**
 * A page the user kept in the favourites list.
 */
public class Favorite {
  String name;
  String url;
  long createdAt;
  int accessCount;

  public Favorite(String name, String url, long createdAt, int accessCount) {
    this.name = name;
    this.url = url;
    this.createdAt = createdAt;
    this.accessCount = accessCount;
  }

  @Override
  public String toString() {
    return name;
  }
}
