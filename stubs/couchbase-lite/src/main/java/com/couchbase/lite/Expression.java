// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A query expression, evaluated per row with N1QL-like three-valued logic: a comparison with a MISSING or
 * null operand is not true, and WHERE keeps only rows whose condition is true.
 */
public abstract class Expression {
  Expression() { }

  abstract Object eval(Row row);

  /** The result key when selected without an alias; null gives "$N". */
  String columnName() { return null; }

  Expression[] kids() { return new Expression[0]; }

  /** The source aliases the expression reads (null stands for the FROM source). */
  void refs(Set<String> out) {
    for (Expression e : kids()) e.refs(out);
  }

  boolean isAggregate() {
    for (Expression e : kids()) if (e.isAggregate()) return true;
    return false;
  }

  // ---- factories ----

  public static PropertyExpression property(String path) { return new PropertyExpression(path, null); }

  public static Expression value(Object value) { return new Literal(Values.plain(value)); }

  public static Expression string(String value) { return new Literal(value); }

  public static Expression intValue(int value) { return new Literal((long) value); }

  public static Expression longValue(long value) { return new Literal(value); }

  public static Expression booleanValue(boolean value) { return new Literal(value); }

  /** A JSON array; a null list evaluates to null, so a condition made of it matches nothing. */
  public static Expression list(List<?> value) { return new Literal(Values.plain(value)); }

  public static Expression not(Expression expression) { return new Not(expression); }

  // ---- operators ----

  public Expression equalTo(Expression e) { return new Op("=", this, e); }

  public Expression notEqualTo(Expression e) { return new Op("!=", this, e); }

  public Expression lessThanOrEqualTo(Expression e) { return new Op("<=", this, e); }

  public Expression greaterThanOrEqualTo(Expression e) { return new Op(">=", this, e); }

  public Expression and(Expression e) { return new Op("and", this, e); }

  public Expression or(Expression e) { return new Op("or", this, e); }

  /** A partial (find) match of a Java regular expression, case-sensitive. */
  public Expression regex(Expression e) { return new Op("regex", this, e); }

  public Expression in(Expression... expressions) { return new In(this, expressions); }

  /** Neither null nor MISSING. */
  public Expression isValued() { return new Valued(this, true); }

  /** Null or MISSING. */
  public Expression isNotValued() { return new Valued(this, false); }

  // ---- nodes ----

  static final class Literal extends Expression {
    final Object value;

    Literal(Object value) { this.value = value; }

    @Override
    Object eval(Row row) { return value; }
  }

  static final class Op extends Expression {
    final String op;
    final Expression l;
    final Expression r;
    private Pattern pattern;

    Op(String op, Expression l, Expression r) {
      this.op = op;
      this.l = l;
      this.r = r;
    }

    @Override
    Expression[] kids() { return new Expression[] {l, r}; }

    @Override
    Object eval(Row row) {
      if (op.equals("and") || op.equals("or")) {
        boolean and = op.equals("and");
        Boolean a = Values.truth(l.eval(row));
        if (a != null && a != and) return !and;
        Boolean b = Values.truth(r.eval(row));
        if (b != null && b != and) return !and;
        return a != null && b != null ? and : null;
      }
      Object a = l.eval(row);
      Object b = r.eval(row);
      if (a == Values.MISSING || b == Values.MISSING) return Values.MISSING;
      if (a == null || b == null) return null;
      switch (op) {
        case "=": return Values.same(a, b);
        case "!=": return !Values.same(a, b);
        case "<=": return Values.compare(a, b) <= 0;
        case ">=": return Values.compare(a, b) >= 0;
        default:
          if (!(a instanceof String s) || !(b instanceof String p)) return null;
          return regex(p).matcher(s).find();
      }
    }

    private Pattern regex(String p) {
      Pattern c = pattern;
      if (c == null || !c.pattern().equals(p)) pattern = c = Pattern.compile(p);
      return c;
    }
  }

  static final class Not extends Expression {
    final Expression e;

    Not(Expression e) { this.e = e; }

    @Override
    Expression[] kids() { return new Expression[] {e}; }

    @Override
    Object eval(Row row) {
      Boolean t = Values.truth(e.eval(row));
      return t == null ? null : !t;
    }
  }

  static final class In extends Expression {
    final Expression e;
    final Expression[] list;
    private final Set<Object> keys;

    In(Expression e, Expression[] list) {
      this.e = e;
      this.list = list.clone();
      Set<Object> k = new HashSet<>();
      for (Expression x : list) {
        if (!(x instanceof Literal lit) || lit.value == null) {
          k = null;
          break;
        }
        k.add(Values.key(lit.value));
      }
      this.keys = k;
    }

    @Override
    Expression[] kids() {
      Expression[] all = new Expression[list.length + 1];
      all[0] = e;
      System.arraycopy(list, 0, all, 1, list.length);
      return all;
    }

    @Override
    Object eval(Row row) {
      Object v = e.eval(row);
      if (v == Values.MISSING || v == null) return v;
      if (keys != null) return keys.contains(Values.key(v));
      for (Expression x : list) {
        Object o = x.eval(row);
        if (o != null && o != Values.MISSING && Values.same(v, o)) return true;
      }
      return false;
    }
  }

  static final class Valued extends Expression {
    final Expression e;
    final boolean valued;

    Valued(Expression e, boolean valued) {
      this.e = e;
      this.valued = valued;
    }

    @Override
    Expression[] kids() { return new Expression[] {e}; }

    @Override
    Object eval(Row row) {
      Object v = e.eval(row);
      return (v != null && v != Values.MISSING) == valued;
    }
  }

  /** A function (lower, array contains) over valued arguments; MISSING or null arguments pass through. */
  static final class Fn extends Expression {
    final Expression[] args;
    final java.util.function.Function<Object[], Object> f;

    Fn(java.util.function.Function<Object[], Object> f, Expression... args) {
      this.f = f;
      this.args = args;
    }

    @Override
    Expression[] kids() { return args; }

    @Override
    Object eval(Row row) {
      Object[] v = new Object[args.length];
      for (int i = 0; i < v.length; i++) {
        v[i] = args[i].eval(row);
        if (v[i] == Values.MISSING || v[i] == null) return v[i];
      }
      return f.apply(v);
    }
  }

  /** count(e): the rows of the group where e is valued. */
  static final class Count extends Expression {
    final Expression e;

    Count(Expression e) { this.e = e; }

    @Override
    Expression[] kids() { return new Expression[] {e}; }

    @Override
    boolean isAggregate() { return true; }

    @Override
    Object eval(Row row) {
      long n = 0;
      for (Row r : row.group != null ? row.group : List.of(row)) {
        Object v = e.eval(r);
        if (v != null && v != Values.MISSING) n++;
      }
      return n;
    }
  }
}
