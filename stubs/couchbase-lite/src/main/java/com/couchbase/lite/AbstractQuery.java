// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The query parts built so far, and the engine that runs them over the FROM database: joins (hash join on an
 * equality between the joined source and the rest), where, group by (one row without GROUP BY when an
 * aggregate is selected), order by (stable, in sequence order otherwise), projection, limit/offset.
 */
public abstract class AbstractQuery implements Query {
  SelectResult[] select = new SelectResult[0];
  DataSource from;
  Join[] joins = new Join[0];
  Expression where;
  Expression[] groupBy = new Expression[0];
  Ordering[] orderBy = new Ordering[0];
  Expression limit;
  Expression offset;

  AbstractQuery() { }

  <Q extends AbstractQuery> Q copy(Q next, Consumer<AbstractQuery> change) {
    next.select = select;
    next.from = from;
    next.joins = joins;
    next.where = where;
    next.groupBy = groupBy;
    next.orderBy = orderBy;
    next.limit = limit;
    next.offset = offset;
    change.accept(next);
    return next;
  }

  @Override
  public ResultSet execute() throws CouchbaseLiteException {
    if (from == null) throw new IllegalStateException("A query needs a FROM clause");
    // Every execution scans all records and filters them in memory in this stub, while Couchbase
    // Lite can answer a query from the value indexes made with createIndex.
    List<Database.Rec> recs = from.db.records(false);
    String[] aliases = new String[joins.length + 1];
    aliases[0] = from.alias;
    for (int i = 0; i < joins.length; i++) aliases[i + 1] = joins[i].source.alias;
    Row empty = new Row(aliases, new Database.Rec[aliases.length]);

    List<Row> rows = new ArrayList<>(recs.size());
    for (Database.Rec r : recs) rows.add(empty.with(0, r));
    for (int i = 0; i < joins.length; i++) rows = join(rows, recs, joins[i], i + 1, empty);
    if (where != null) rows.removeIf(r -> !Boolean.TRUE.equals(Values.truth(where.eval(r))));
    if (groupBy.length > 0 || Arrays.stream(select).anyMatch(s -> s.expression != null && s.expression.isAggregate())) {
      rows = group(rows, empty);
    }
    if (orderBy.length > 0) rows = sort(rows);

    List<String> keys = new ArrayList<>();
    int unnamed = 0;
    for (SelectResult s : select) {
      String key = s.alias != null ? s.alias : s.expression == null ? from.alias : s.expression.columnName();
      keys.add(key != null ? key : "$" + ++unnamed);
    }
    List<Result> results = new ArrayList<>(rows.size());
    for (Row row : rows) {
      Object[] values = new Object[select.length];
      for (int i = 0; i < select.length; i++) {
        SelectResult s = select[i];
        if (s.expression != null) {
          values[i] = s.expression.eval(row);
        } else {
          Database.Rec r = row.rec(s.alias);
          values[i] = r == null ? Values.MISSING : r.body();
        }
      }
      results.add(new Result(keys, values));
    }

    int skip = offset == null ? 0 : (int) Math.max(0, number(offset.eval(empty)));
    long max = limit == null ? Long.MAX_VALUE : Math.max(0, number(limit.eval(empty)));
    int end = (int) Math.min(results.size(), skip + Math.min(max, Integer.MAX_VALUE));
    return new ResultSet(skip >= end ? List.of() : results.subList(skip, end));
  }

  private static long number(Object v) { return v instanceof Number n ? n.longValue() : 0; }

  private static List<Row> join(List<Row> rows, List<Database.Rec> recs, Join join, int index, Row empty) {
    String alias = join.source.alias;
    Expression leftKey = null;
    Expression rightKey = null;
    for (Expression c : conjuncts(join.on, new ArrayList<>())) {
      if (c instanceof Expression.Op op && op.op.equals("=")) {
        Set<String> l = refs(op.l);
        Set<String> r = refs(op.r);
        if (l.equals(Set.of(alias)) && !r.contains(alias)) {
          rightKey = op.l;
          leftKey = op.r;
          break;
        }
        if (r.equals(Set.of(alias)) && !l.contains(alias)) {
          rightKey = op.r;
          leftKey = op.l;
          break;
        }
      }
    }
    Map<Object, List<Database.Rec>> byKey = null;
    if (rightKey != null) {
      byKey = new HashMap<>();
      for (Database.Rec r : recs) {
        Object k = rightKey.eval(empty.with(index, r));
        if (k != null && k != Values.MISSING) byKey.computeIfAbsent(Values.key(k), x -> new ArrayList<>()).add(r);
      }
    }
    List<Row> out = new ArrayList<>(rows.size());
    for (Row row : rows) {
      List<Database.Rec> candidates = recs;
      if (byKey != null) {
        Object k = leftKey.eval(row);
        candidates = k == null || k == Values.MISSING ? List.of() : byKey.getOrDefault(Values.key(k), List.of());
      }
      boolean matched = false;
      for (Database.Rec r : candidates) {
        Row joined = row.with(index, r);
        if (join.on == null || Boolean.TRUE.equals(Values.truth(join.on.eval(joined)))) {
          out.add(joined);
          matched = true;
        }
      }
      if (!matched && join.left) out.add(row);
    }
    return out;
  }

  private static List<Expression> conjuncts(Expression e, List<Expression> out) {
    if (e instanceof Expression.Op op && op.op.equals("and")) {
      conjuncts(op.l, out);
      conjuncts(op.r, out);
    } else if (e != null) {
      out.add(e);
    }
    return out;
  }

  private static Set<String> refs(Expression e) {
    Set<String> out = new HashSet<>();
    e.refs(out);
    return out;
  }

  private List<Row> group(List<Row> rows, Row empty) {
    Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
    for (Row r : rows) {
      List<Object> key = new ArrayList<>(groupBy.length);
      for (Expression g : groupBy) key.add(Values.key(g.eval(r)));
      groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
    }
    if (groups.isEmpty() && groupBy.length == 0) groups.put(List.of(), List.of());
    List<Row> out = new ArrayList<>(groups.size());
    for (List<Row> g : groups.values()) {
      Row first = g.isEmpty() ? empty : g.get(0);
      Row rep = new Row(first.aliases, first.recs);
      rep.group = g;
      out.add(rep);
    }
    return out;
  }

  private List<Row> sort(List<Row> rows) {
    List<Object[]> keyed = new ArrayList<>(rows.size());
    for (Row r : rows) {
      Object[] k = new Object[orderBy.length + 1];
      for (int i = 0; i < orderBy.length; i++) k[i] = orderBy[i].expression.eval(r);
      k[orderBy.length] = r;
      keyed.add(k);
    }
    keyed.sort((a, b) -> {
      for (int i = 0; i < orderBy.length; i++) {
        int c = Values.compare(a[i], b[i]);
        if (c != 0) return orderBy[i].ascending ? c : -c;
      }
      return 0;
    });
    List<Row> out = new ArrayList<>(rows.size());
    for (Object[] k : keyed) out.add((Row) k[orderBy.length]);
    return out;
  }
}
