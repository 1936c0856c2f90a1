/*
 * Builds SQL text for report screens as plain strings, each static method returning a full
 * statement for a caller to run. Filter values are concatenated straight into the text, except in
 * buildRecordSelect, which leaves one ? placeholder to bind. The balance builders add the latest
 * snapshot before fromDate to signed movements inside the range. They use the direction code lists
 * from TransactionDirection and the x-alias fragments inherited from SqlFragments. No method keeps
 * state, so calls can come in any order.
 */
package com.beldetec.money.query;

import com.beldetec.money.transaction.TransactionDirection;

public class ReportQueries extends SqlFragments {

  /**
   * toDate comes first in this parameter list, unlike the other builders. A transactionId of 0
   * selects a date window; any other value fetches that one row by id and ignores both dates.
   */
  public static String selectTransactions(long toDate, long fromDate, long transactionId) {
    // Each joined table contributes its C8 column under a distinct alias, so the four values don't
    // collide with each other or with the columns from a.*.
    StringBuilder sql = new StringBuilder("SELECT a.*, ");
    sql.append("v");
    sql.append(".");
    sql.append("C8");
    sql.append(" AS ");
    sql.append("C47");
    sql.append(",");

    sql.append("y");
    sql.append(".");
    sql.append("C8");
    sql.append(" AS ");
    sql.append("C45");
    sql.append(",");

    sql.append("k");
    sql.append(".");
    sql.append("C8");
    sql.append(" AS ");
    sql.append("C76");
    sql.append(",");

    sql.append("p");
    sql.append(".");
    sql.append("C8");
    sql.append(" AS ");
    sql.append("M7");


    sql.append(" FROM ");
    sql.append("T15");
    sql.append(" a");
    // LEFT JOIN keeps a row whose C46, C42, C75 or L71 has no match; the joined alias columns then
    // come back null.
    sql.append(" LEFT JOIN ");
    sql.append("T4");
    sql.append(" v ON a.");
    sql.append("C46");
    sql.append(" = ");
    sql.append("v.");
    sql.append("id");

    sql.append(" LEFT JOIN ");
    sql.append("T24");
    sql.append(" y ON a.");
    sql.append("C42");
    sql.append(" = ");
    sql.append("y.");
    sql.append("id");

    sql.append(" LEFT JOIN ");
    sql.append("T2");
    sql.append(" k ON a.");
    sql.append("C75");
    sql.append(" = ");
    sql.append("k.");
    sql.append("id");

    sql.append(" LEFT JOIN ");
    sql.append("T32");
    sql.append(" p ON a.");
    sql.append("L71");
    sql.append(" = ");
    sql.append("p.");
    sql.append("id");

    sql.append(" WHERE ");
    // Both bounds are strict: with fromDate 100 and toDate 200, a row with C96 of 200 or C98 of
    // 100 is left out.
    if (transactionId == 0) {
      sql.append("C96");
      sql.append(" < ");
      sql.append(toDate);
      sql.append("  AND ");
      sql.append("C98");
      sql.append(" > ");
      sql.append(fromDate);

      // A null C24 makes != '1' unknown rather than true in SQL, so without the IS NULL arm those
      // rows would be dropped.
      sql.append(" AND (a.");
      sql.append("C24");
      sql.append(" != '1' OR a.");
      sql.append("C24");
      sql.append(" IS NULL ) ");

      sql.append("  AND ");
      sql.append("L22");
      sql.append(" = '1' ");
    } else {
      sql.append(" a.");
      sql.append("id");
      sql.append(" = '");
      sql.append(transactionId);
      sql.append("' ");
    }
    // Newest C96 first, with L23 breaking ties.
    sql.append(" ORDER BY a.");
    sql.append("C96");

    sql.append(" DESC, a. ");
    sql.append("L23");

    return sql.toString();
  }

  /**
   * Sums one amount column per joined row of T6 over an inclusive date range, optionally adding
   * the rows reached through C19.
   */
  public static String buildBalanceSummary(long fromDate, long toDate, long categoryId,
                                           boolean isParentCategory, String childCategoryIdList,
                                           Long partyId, boolean isIncludeExchange, boolean isIncludeBoth,
                                           boolean isBaseAmount, long accountId) {

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ");

    sql.append("SUM");
    sql.append("(");
    // isBaseAmount picks M25 over L18; the HAVING clause at the end reads the same flag so both
    // name the same column.
    sql.append(isBaseAmount ? "M25" : "L18");
    sql.append(")");
    sql.append(" AS  ");
    sql.append("L10");


    // Maps the direction code to 1 when it is in the balance list and to 0 otherwise.
    sql.append(", CASE WHEN a.");
    sql.append("C74");
    sql.append(" IN (");
    sql.append(TransactionDirection.getBalanceSqlCodes());
    sql.append(") THEN 1 ");
    sql.append(" ELSE 0 ");
    sql.append(" END AS ");
    sql.append("C74");

    sql.append(",b.");
    sql.append("C8");
    sql.append(" AS ");
    sql.append("C27");

    sql.append(",b.");
    sql.append("id");
    sql.append(" AS ");
    sql.append("C26");


    // A null or empty L47 becomes Long.MAX_VALUE, which sorts after every set value when M30 is
    // ordered ascending.
    sql.append(", CASE WHEN (b.");
    sql.append("L47");
    sql.append(" IS NULL OR b.");
    sql.append("L47");
    sql.append(" = '') THEN ");
    sql.append(Long.MAX_VALUE);
    sql.append(" ELSE b.");
    sql.append("L47");
    sql.append(" END AS ");
    sql.append("M30");

    // Adds the C8 and id of k, l and m, the rows reached by following C19 one, two and three steps
    // from b.
    if (isParentCategory) {

      sql.append(",");
      sql.append("k");
      sql.append(".");
      sql.append("C8");
      sql.append(" AS ");
      sql.append("C28");

      sql.append(",");
      sql.append("l");
      sql.append(".");
      sql.append("C8");
      sql.append(" AS ");
      sql.append("C29");

      sql.append(",");
      sql.append("m");
      sql.append(".");
      sql.append("C8");
      sql.append(" AS ");
      sql.append("C30");

      sql.append(",b.");
      sql.append("id");
      sql.append(" AS ");
      sql.append("C26");

      sql.append(",k.");
      sql.append("id");
      sql.append(" AS ");
      sql.append("C34");

      sql.append(",l.");
      sql.append("id");
      sql.append(" AS ");
      sql.append("C35");

      sql.append(",m.");
      sql.append("id");
      sql.append(" AS ");
      sql.append("C36");

    }
    sql.append(" FROM ");
    sql.append("T23");
    sql.append(" a ");

    sql.append(" LEFT JOIN ");
    sql.append("T6");
    sql.append(" b ON a.");
    sql.append("C26");
    sql.append(" = ");
    sql.append("b.");
    sql.append("id");


    // Each join follows C19 one step further, b to k, k to l, l to m; LEFT JOIN yields nulls where
    // the chain ends early.
    if (isParentCategory) {
      sql.append(" LEFT JOIN ");
      sql.append("T6");
      sql.append(" k ON b.");
      sql.append("C19");
      sql.append(" = ");
      sql.append("k.");
      sql.append("id");

      sql.append(" LEFT JOIN ");
      sql.append("T6");
      sql.append(" l ON k.");
      sql.append("C19");
      sql.append(" = ");
      sql.append("l.");
      sql.append("id");

      sql.append(" LEFT JOIN ");
      sql.append("T6");
      sql.append(" m ON l.");
      sql.append("C19");
      sql.append(" = ");
      sql.append("m.");
      sql.append("id");

    }

    // Both date bounds are inclusive here and written as quoted text.
    sql.append(" WHERE a.");
    sql.append("L4");
    sql.append(" >= '");
    sql.append(fromDate);
    sql.append("' AND a.");
    sql.append("L4");
    sql.append(" <= '");
    sql.append(toDate);
    sql.append("' ");

    // The flags choose the extra codes: neither gives only the getAllSqlCodes list, both add
    // getExchangeSqlCodes, isIncludeExchange alone adds the out codes, and isIncludeBoth alone
    // adds the in codes. Those extra rows count only when C26 is set.
    if (!isIncludeExchange && !isIncludeBoth) {
      sql.append(" AND a.");
      sql.append("C74");
      sql.append(" IN (");
      sql.append(TransactionDirection.getAllSqlCodes());
      sql.append(") ");
    } else {
      sql.append(" AND (a.");
      sql.append("C74");
      sql.append(" IN (");
      sql.append(TransactionDirection.getAllSqlCodes());
      sql.append(") ");
      sql.append(" OR ((");
      sql.append("a.");
      sql.append("C74");
      sql.append(" IN (");
      if (isIncludeExchange) {
        if (isIncludeBoth) {
          sql.append(TransactionDirection.getExchangeSqlCodes());
        } else {
          sql.append(TransactionDirection.getExchangeOutSqlCodes());
        }
      } else {
        sql.append(TransactionDirection.getExchangeInSqlCodes());
      }
      sql.append(")");
      sql.append(" AND (a.");
      sql.append("C26");
      sql.append(" IS NOT NULL) ))) ");
    }
    // childCategoryIdList is appended as is after IN, so it must already carry its parentheses,
    // e.g. (3,4,7); it is ignored unless categoryId is positive.
    if (categoryId > 0 && childCategoryIdList != null) {
      sql.append(" AND a.");
      sql.append("C42");
      sql.append(" IN ");
      sql.append(childCategoryIdList);
    }

    // A null, zero or negative partyId adds no filter.
    if (partyId != null && partyId > 0) {
      sql.append(" AND a.");
      sql.append("L71");
      sql.append(" = '");
      sql.append(partyId);
      sql.append("' ");
    }

    // An accountId of 0 or below leaves C75 unfiltered.
    if (accountId > 0) {
      sql.append(" AND a.");
      sql.append("C75");
      sql.append(" = '");
      sql.append(accountId);
      sql.append("' ");
    }


    sql.append(" GROUP BY ");
    // Groups by every selected non-aggregate column, starting with the m level when the extra
    // joins are present.
    if (isParentCategory) {
      sql.append("C30");
      sql.append(", ");
      sql.append("C36");
      sql.append(", ");

      sql.append("C29");
      sql.append(", ");
      sql.append("C35");
      sql.append(", ");

      sql.append("C28");
      sql.append(", ");
      sql.append("C34");
      sql.append(", ");
    }
    sql.append("C27");
    sql.append(", ");
    sql.append("C26");
    sql.append(", ");
    sql.append("C74");
    sql.append(", ");
    sql.append("M30");
    // Drops groups whose sum nets to zero, e.g. rows of 50 and -50 in one group.
    sql.append(" HAVING SUM(");

    sql.append(isBaseAmount ? "M25" : "L18");
    sql.append(") <> 0  ");
    return sql.toString();
  }

  /**
   * UNION ALL rather than UNION keeps both halves when a snapshot row and a movement row have
   * identical values, which UNION would merge into one. The movement range includes both ends, and
   * the outer HAVING drops pairs that net to zero.
   */
  public static String buildAccountDelta(Long fromDate, Long toDate) {
    // Takes the T22 row with the latest L4 strictly before fromDate for each C75 and C46 pair. It
    // then adds signed T23 movements in [fromDate, toDate]. Example: opening 100, a balance-code
    // move of 50 and another move of 20 give 130.
    return "SELECT " +
        " SUM(L10) AS  L10, C75, C46, v.C8 AS C47 FROM " +
        "(SELECT " +
        sumClause() +
        ", C75, C46 FROM T22 x " +
        " WHERE  x.L4 = (SELECT MAX(c.L4) FROM T22 c WHERE  c.C75 = x.C75 AND c.L4 < '" + fromDate + "' AND c.C46 = x.C46 ) " +
        " GROUP BY x.C75, x.C46 " +
        "UNION ALL " +
        "SELECT SUM(CAST(CASE WHEN x.C74 IN (" + TransactionDirection.getBalanceSqlCodes() + ") THEN CAST(x.L10 AS REAL) ELSE CAST(-x.L10 AS REAL) END AS REAL )) AS L10, C75, C46 " +
        "FROM T23 x " +
        "WHERE  x.L4 >= '" + fromDate + "' AND x.L4 <= '" + toDate + "'" +
        "  GROUP BY x.C75, x.C46 ) AS b " +
        "LEFT JOIN T4 v ON b.C46 = v.id " +
        "GROUP BY C75, C46, C47 HAVING SUM(b.L10) <> 0 ";
  }

  /**
   * calculated account totals sql
   *
   * @param accountGroupId account group id
   */
  public static String buildAccountTotals(Long fromDate, Long toDate, Long accountGroupId) {
    // The snapshot half keeps T20 rows at the latest L4 before fromDate for each C83 and C46 pair,
    // limited to C83 equal to accountGroupId; the movement half reads T21 with toDate excluded.
    // Grouping only by C47 merges C46 values sharing a C8. Example: snapshot 200, a balance-code
    // move of 30 and another move of 10 give 220.
    return "SELECT v.C8 AS C47, SUM(L10 ) AS  L10 FROM " +
        "(SELECT " + sumClause() +
        ", C46 FROM T20 x " +
        " WHERE " + groupCondition(accountGroupId) +
        " AND x.L4 = (SELECT MAX(c.L4) FROM T20 c WHERE  c.C83 = x.C83 AND c.L4 < '" + fromDate + "' AND c.C46 = x.C46 ) " +
        " GROUP BY x.C46 HAVING SUM(x.L10) <> 0 " +
        " UNION ALL " +
        "SELECT SUM(CAST(CASE WHEN x.C74 IN (" + TransactionDirection.getBalanceSqlCodes() + ") THEN CAST(x.L10 AS REAL) ELSE CAST(-x.L10 AS REAL) END AS REAL )) AS L10, C46 " +
        "FROM T21 x " +
        "WHERE x.L4 >= '" + fromDate + "' AND x.L4 < '" + toDate + "'" +
        andGroupFilter(accountGroupId) +
        " GROUP BY x.C46 HAVING SUM(x.L10) <> 0 " +
        " ) AS b " +
        "LEFT JOIN T4 v ON b.C46 = v.id " +
        "GROUP BY C47 HAVING SUM(b.L10) <> 0 ";
  }

  // isPrevious excludes toDate itself from the range
  public static String buildPeriodTotals(Long fromDate, Long toDate, Long accountGroupId, Long accountId, boolean isPrevious) {
    // Returns a single total with no grouping; accountId is matched against C75 and accountGroupId
    // against C46 in both halves. With no matching rows SUM yields NULL, not 0. Example: snapshot
    // 500 and a non-balance move of 80 dated toDate give 420, or 500 when isPrevious is set.
    return "SELECT " +
        " SUM(" + "L10" + ") AS  " + "L10" +
        " FROM (" +
        "SELECT " +
        sumClause() +
        " FROM " + "T22" + " x " +
        " WHERE " + categoryCondition(accountId) + accountFilter(accountGroupId) +
        " AND x." + "L4" + " = (SELECT MAX(c." + "L4" + ") FROM " + "T22" + " c WHERE " +
        " c." + "C75" + " = x." + "C75" +
        " AND c." + "L4" + " < '" + fromDate + "' AND c." + "C46" + " = x." + "C46" +
        " ) " +
        " UNION ALL " +
        "SELECT SUM(CAST(CASE WHEN x.C74 IN (" + TransactionDirection.getBalanceSqlCodes() + ") THEN CAST(x.L10 AS REAL) ELSE CAST(-x.L10 AS REAL) END AS REAL )) " +
        "AS L10 FROM " + "T23" + " x WHERE " +
        " x." + "L4" + " >= '" + fromDate + "' AND x." + "L4" + (isPrevious ? " < '" : " <= '") + toDate + "'" +
        categoryFilter(accountId) + accountFilter(accountGroupId) +
        " ) AS b";
  }


  /**
   * Selects T16 rows whose C1 equals the single ? placeholder, so the caller binds exactly one
   * value; the T6 columns mirror buildBalanceSummary.
   */
  public static String buildRecordSelect(boolean isParentCategory) {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT a.*,b.");
    sql.append("C8");
    sql.append(" AS ");
    sql.append("C27");

    sql.append(", CASE WHEN (b.");
    sql.append("L47");
    sql.append(" IS NULL OR b.");
    sql.append("L47");
    sql.append(" = '') THEN ");
    sql.append(Long.MAX_VALUE);
    sql.append(" ELSE b.");
    sql.append("L47");
    sql.append(" END AS ");
    sql.append("M30");


    // Same three C19 steps as in buildBalanceSummary, giving the C8 and id of k, l and m.
    if (isParentCategory) {

      sql.append(",");
      sql.append("k");
      sql.append(".");
      sql.append("C8");
      sql.append(" AS ");
      sql.append("C28");

      sql.append(",");
      sql.append("l");
      sql.append(".");
      sql.append("C8");
      sql.append(" AS ");
      sql.append("C29");

      sql.append(",");
      sql.append("m");
      sql.append(".");
      sql.append("C8");
      sql.append(" AS ");
      sql.append("C30");


      sql.append(",k.");
      sql.append("id");
      sql.append(" AS ");
      sql.append("C34");

      sql.append(",l.");
      sql.append("id");
      sql.append(" AS ");
      sql.append("C35");

      sql.append(",m.");
      sql.append("id");
      sql.append(" AS ");
      sql.append("C36");

    }

    sql.append(" FROM ");
    sql.append("T16");
    sql.append(" a ");

    sql.append(" LEFT JOIN ");
    sql.append("T6");
    sql.append(" b ON a.");
    sql.append("C26");
    sql.append(" = ");
    sql.append("b.");
    sql.append("id");

    if (isParentCategory) {
      sql.append(" LEFT JOIN ");
      sql.append("T6");
      sql.append(" k ON b.");
      sql.append("C19");
      sql.append(" = ");
      sql.append("k.");
      sql.append("id");

      sql.append(" LEFT JOIN ");
      sql.append("T6");
      sql.append(" l ON k.");
      sql.append("C19");
      sql.append(" = ");
      sql.append("l.");
      sql.append("id");

      sql.append(" LEFT JOIN ");
      sql.append("T6");
      sql.append(" m ON l.");
      sql.append("C19");
      sql.append(" = ");
      sql.append("m.");
      sql.append("id");
    }
    sql.append(" WHERE a.");
    sql.append("C1");
    sql.append(" = ? ");
    return sql.toString();
  }


}
