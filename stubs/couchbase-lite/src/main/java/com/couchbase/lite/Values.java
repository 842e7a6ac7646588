// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Value rules shared by documents and queries: plain JSON values, type-strict equality, collation. */
final class Values {
  /** A property that is not there (as opposed to a JSON null). */
  static final Object MISSING = new Object() {
    @Override
    public String toString() { return "MISSING"; }
  };

  private Values() { }

  /** Deep copy into plain JSON values: Long, Double, String, Boolean, null, LinkedHashMap, ArrayList. */
  static Object plain(Object v) {
    if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double) return v;
    if (v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof BigInteger) return ((Number) v).longValue();
    if (v instanceof BigDecimal b) {
      try {
        return b.longValueExact();
      } catch (ArithmeticException e) {
        return b.doubleValue();
      }
    }
    if (v instanceof Float f) return Double.valueOf(f.toString());
    if (v instanceof Number n) return n.doubleValue();
    if (v instanceof Character) return v.toString();
    if (v instanceof Date d) return d.toInstant().toString();
    if (v instanceof Dictionary d) return plain(d.map);
    if (v instanceof Array a) return plain(a.list);
    if (v instanceof Map<?, ?> m) {
      Map<String, Object> out = new LinkedHashMap<>();
      m.forEach((k, x) -> out.put(String.valueOf(k), plain(x)));
      return out;
    }
    if (v instanceof java.util.Collection<?> c) {
      List<Object> out = new ArrayList<>(c.size());
      c.forEach(x -> out.add(plain(x)));
      return out;
    }
    if (v instanceof Object[] a) return plain(java.util.Arrays.asList(a));
    throw new IllegalArgumentException(v.getClass().getName() + " is not a valid document value");
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> plainMap(Map<String, ?> m) {
    return m == null ? new LinkedHashMap<>() : (Map<String, Object>) plain(m);
  }

  /** What a getter hands out for a stored value: nested maps and lists as Dictionary and Array. */
  @SuppressWarnings("unchecked")
  static Object wrap(Object v) {
    if (v == MISSING) return null;
    if (v instanceof Map) return new Dictionary((Map<String, Object>) v);
    if (v instanceof List) return new Array((List<Object>) v);
    return v;
  }

  /** Equality of two valued operands: numbers across widths, everything else type-strict. */
  static boolean same(Object a, Object b) {
    if (a instanceof Number x && b instanceof Number y) {
      return (x instanceof Long && y instanceof Long) ? x.longValue() == y.longValue() : x.doubleValue() == y.doubleValue();
    }
    if (a instanceof List<?> x && b instanceof List<?> y) {
      if (x.size() != y.size()) return false;
      for (int i = 0; i < x.size(); i++) if (!sameOrNull(x.get(i), y.get(i))) return false;
      return true;
    }
    if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
      if (!x.keySet().equals(y.keySet())) return false;
      for (Object k : x.keySet()) if (!sameOrNull(x.get(k), y.get(k))) return false;
      return true;
    }
    return a.equals(b);
  }

  private static boolean sameOrNull(Object a, Object b) { return a == null || b == null ? a == b : same(a, b); }

  /** A hash key that is equal exactly where {@link #same} is true (numbers as doubles). */
  static Object key(Object v) {
    if (v instanceof Number n) return n.doubleValue() + 0.0;
    if (v instanceof List<?> l) {
      List<Object> out = new ArrayList<>(l.size());
      l.forEach(x -> out.add(key(x)));
      return out;
    }
    if (v instanceof Map<?, ?> m) {
      Map<Object, Object> out = new LinkedHashMap<>();
      m.forEach((k, x) -> out.put(k, key(x)));
      return out;
    }
    return v;
  }

  /** Truth of a condition: TRUE, FALSE, or null for unknown (null or MISSING). */
  static Boolean truth(Object v) {
    if (v == null || v == MISSING) return null;
    if (v instanceof Boolean b) return b;
    if (v instanceof Number n) return n.doubleValue() != 0;
    if (v instanceof String s) return !s.isEmpty();
    if (v instanceof List<?> l) return !l.isEmpty();
    if (v instanceof Map<?, ?> m) return !m.isEmpty();
    return true;
  }

  /**
   * Sort order: MISSING, numbers and booleans (false = 0, true = 1, a boolean before an equal number),
   * strings (by code unit), null, arrays, objects.
   */
  static int compare(Object a, Object b) {
    int ra = rank(a);
    int rb = rank(b);
    if (ra != rb) return Integer.compare(ra, rb);
    switch (ra) {
      case 1: {
        int c = Double.compare(num(a), num(b));
        return c != 0 ? c : Boolean.compare(!(a instanceof Boolean), !(b instanceof Boolean));
      }
      case 2:
        return ((String) a).compareTo((String) b);
      case 4: {
        List<?> x = (List<?>) a;
        List<?> y = (List<?>) b;
        for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
          int c = compare(x.get(i), y.get(i));
          if (c != 0) return c;
        }
        return Integer.compare(x.size(), y.size());
      }
      case 5:
        return Integer.compare(((Map<?, ?>) a).size(), ((Map<?, ?>) b).size());
      default:
        return 0;
    }
  }

  private static int rank(Object v) {
    if (v == MISSING) return 0;
    if (v instanceof Number || v instanceof Boolean) return 1;
    if (v instanceof String) return 2;
    if (v == null) return 3;
    return v instanceof List ? 4 : 5;
  }

  private static double num(Object v) {
    return v instanceof Boolean b ? (b ? 1 : 0) : ((Number) v).doubleValue();
  }
}
