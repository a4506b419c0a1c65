// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a style expression as an operator and arguments; toArray() gives the style-spec JSON form.
package com.mapbox.mapboxsdk.style.expressions;

import java.util.Arrays;

public class Expression {
  private final String operator;
  private final Object[] arguments;

  Expression(String operator, Object... arguments) {
    this.operator = operator;
    this.arguments = arguments;
  }

  public static Expression literal(boolean value) {
    return new Expression("literal", value);
  }

  public static Expression literal(Number value) {
    return new Expression("literal", value);
  }

  public static Expression literal(String value) {
    return new Expression("literal", value);
  }

  public static Expression get(String key) {
    return new Expression("get", key);
  }

  public static Expression has(String key) {
    return new Expression("has", key);
  }

  public static Expression eq(Expression compareOne, Expression compareTwo) {
    return new Expression("==", compareOne, compareTwo);
  }

  public static Expression not(Expression input) {
    return new Expression("!", input);
  }

  public static Expression any(Expression... input) {
    return new Expression("any", (Object[]) input);
  }

  public static Expression switchCase(Expression... input) {
    return new Expression("case", (Object[]) input);
  }

  public Object[] toArray() {
    Object[] array = new Object[arguments.length + 1];
    array[0] = operator;
    for (int i = 0; i < arguments.length; i++) {
      array[i + 1] = arguments[i] instanceof Expression ? ((Expression) arguments[i]).toArray() : arguments[i];
    }
    return array;
  }

  @Override
  public String toString() {
    return Arrays.deepToString(toArray());
  }
}
