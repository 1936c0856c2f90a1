/*
 * Supplies SQL pieces for ReportQueries that assume the row alias x; the AND-prefixed forms append
 * to an existing WHERE condition.
 */
package com.beldetec.money.query;

public class SqlFragments {
  public static String sumClause() {
    return " SUM(x.L10) AS L10";
  }

  /**
   * A null argument concatenates as the text null inside the quotes.
   */
  public static String accountFilter(Long accountId) {
    return " AND x.C46 = '" + accountId + "' ";
  }

  public static String categoryFilter(Long category) {
    return " AND x.C75 = '" + category + "' ";
  }

  public static String categoryCondition(Long category) {
    return " x.C75 = '" + category + "' ";
  }

  public static String groupCondition(Long gropId) {
    return " x.C83 = '" + gropId + "' ";
  }

  public static String andGroupFilter(Long groupId) {
    return " AND x.C83 = '" + groupId + "' ";
  }
}
