/*
 * Turns a tree of query clauses into the text of a WHERE condition by visiting each node and
 * appending to one shared buffer. toSql starts the walk at the root. AND, OR and NOT nodes wrap
 * their children in parentheses. Comparison, IN and null tests first let the operand column write
 * itself, then add the operator and the values, formatted by the column's attribute metadata. A
 * path node writes the related object's prefix and sets suppressPrefix, so the column beneath it
 * is not prefixed a second time.
 */
package com.ellefen.lanlaren.adapter.rightnow.query;

import com.ellefen.lanlaren.adapter.query.AndClause;
import com.ellefen.lanlaren.adapter.query.Clause;
import com.ellefen.lanlaren.adapter.query.ClauseVisitor;
import com.ellefen.lanlaren.adapter.query.ColumnClause;
import com.ellefen.lanlaren.adapter.query.ComparisonClause;
import com.ellefen.lanlaren.adapter.query.InClause;
import com.ellefen.lanlaren.adapter.query.IsNotNullClause;
import com.ellefen.lanlaren.adapter.query.IsNullClause;
import com.ellefen.lanlaren.adapter.query.NotClause;
import com.ellefen.lanlaren.adapter.query.OrClause;
import com.ellefen.lanlaren.adapter.query.PathClause;
import com.ellefen.lanlaren.adapter.rightnow.RightNowConnection;
import com.lanlaren.adapter.rightnow.metadata.RightNowAttributeRef;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataClass;
import com.ellefen.lanlaren.error.AdapterException;

public class WhereClauseBuilder extends ClauseVisitor {

  private static String revision = "$Revision: #1 $";
  /**
   * True while a path node is writing its operand, so visitColumn leaves out the class prefix;
   * visitPath clears it again when it finishes.
   */
  private boolean suppressPrefix;
  private StringBuilder sql;
  private RightNowConnection context;

  public WhereClauseBuilder(RightNowConnection context) {
    this.context = context;
    this.sql = new StringBuilder();
  }

  @Override
  public void visitAnd(AndClause and) throws AdapterException {
    boolean first = true;
    // Every child is parenthesized and joined with AND, so children a and b give (a) AND (b); an
    // AND with no children appends nothing.
    for (int i = 0, len = and.getChildCount(); i < len; i++) {
      if (!first) {
        sql.append(" AND ");
      }
      Clause child = and.getChild(i);
      sql.append("(");
      child.accept(this);
      sql.append(")");
      first = false;
    }
  }

  @Override
  public void visitOr(OrClause or) throws AdapterException {
    boolean first = true;
    // Same shape as visitAnd with OR as the separator, so a single child gives just (a).
    for (int i = 0; i < or.getChildCount(); i++) {
      if (!first) {
        sql.append(" OR ");
      }
      Clause clause = or.getChild(i);
      sql.append("(");
      clause.accept(this);
      sql.append(")");
      first = false;
    }
  }

  @Override
  public void visitComparison(ComparisonClause clause) throws AdapterException {
    Clause column = clause.getOperand();
    RightNowMetaDataAttribute attribute = (RightNowMetaDataAttribute) column.getReference().getMetadata();
    // The value is resolved through the connection, using the attribute's usage, before the column
    // is written, so a failure here leaves nothing of this comparison in the buffer.
    Object value = clause.getValue(context, attribute.getGetUsage());
    column.accept(this);
    // The symbol depends on the resolved value: with a null value, code 21 gives " IS " and code
    // 26 gives " IS NOT " instead of " = " and " != ".
    sql.append(operatorSymbol(clause.getOperator(), value));
    // Value types 9 and 42 write the keywords TODAY and NOW in place of the resolved value; every
    // other value is formatted by the attribute.
    if (clause.isValueType(9)) {
      sql.append("TODAY");
    } else if (clause.isValueType(42)) {
      sql.append("NOW");
    } else {
      attribute.appendValue(sql, value);
    }
  }

  @Override
  public void visitIn(InClause clause) throws AdapterException {
    Clause column = clause.getOperand();
    column.accept(this);
    RightNowMetaDataAttribute attribute = (RightNowMetaDataAttribute) column.getReference().getMetadata();
    sql.append(" IN (");
    Object[] values = clause.getValues(context, attribute.getGetUsage());
    // An empty value list still yields complete text, col IN (NULL); values 1 and 2 give col IN
    // (1,2), each item formatted by appendValue.
    if (values.length == 0) {
      sql.append("NULL");
    } else {
      boolean first = true;
      for (int i = 0; i < values.length; i++) {
        if (!first) {
          sql.append(",");
        }
        attribute.appendValue(sql, values[i]);
        first = false;
      }
    }
    sql.append(")");
  }

  @Override
  public void visitIsNull(IsNullClause isNull) throws AdapterException {
    Clause lvalue = isNull.getOperand();
    lvalue.accept(this);
    sql.append(" IS NULL");
  }

  @Override
  public void visitNot(NotClause not) throws AdapterException {
    // The parentheses make the negation cover the whole operand, not just its first term.
    sql.append("NOT (");
    Clause clause = not.getOperand();
    clause.accept(this);
    sql.append(")");
  }

  @Override
  public void visitIsNotNull(IsNotNullClause isNotNull) throws AdapterException {
    Clause clause = isNotNull.getOperand();
    clause.accept(this);
    sql.append(" IS NOT NULL");
  }

  private static String operatorSymbol(int op, Object value) {
    switch (op) {
      case 21:
        return value == null ? " IS " : " = ";

      case 26:
        return value == null ? " IS NOT " : " != ";

      case 27:
        return " LIKE ";

      case 22:
        return " >= ";

      case 23:
        return " > ";

      case 24:
        return " < ";

      case 25:
        return " <= ";
    }
    return null;
  }

  @Override
  public void visitPath(PathClause path) throws AdapterException {
    // The prefix is the target class's primary object, or the class name when it has none.
    RightNowAttributeRef ref = (RightNowAttributeRef) path.getPathReference().getMetaDataNode();
    String qualifier = ref.getName();
    String typeName = ((RightNowMetaDataClass) ref.getTargetClass()).getPrimaryObject();
    if (typeName == null) {
      typeName = ref.getTargetClass().getName();
    }
    // the type prefix is written only once per path
    suppressPrefix = suppressPrefix || qualifier.equals(typeName);
    // With reference R and target prefix P this writes P.R. before the operand; when R equals P,
    // only R. is written.
    if (!suppressPrefix) {
      sql.append(typeName);
      sql.append(".");
      suppressPrefix = true;
    }
    sql.append(qualifier);
    sql.append(".");
    path.getOperand().accept(this);
    // Cleared after the operand so a later sibling column gets its own prefix again.
    suppressPrefix = false;
  }

  @Override
  public void visitColumn(ColumnClause column) throws AdapterException {
    RightNowMetaDataAttribute attribute = (RightNowMetaDataAttribute) column.getReference().getMetadata();
    RightNowMetaDataClass clazz = (RightNowMetaDataClass) attribute.getMetaDataClass();
    String localName = clazz.getName();
    String columnName = attribute.getName();
    String qualifier = clazz.getPrimaryObject();
    // A path prefix or a name that already carries one suppresses it. With no primary object,
    // class C and column x give C.x, while a column named C.x is left as is. As in the SELECT
    // list, '$' in a class name is written as '.'.
    if (!suppressPrefix && !isQualifiedBy(qualifier, localName, columnName)) {
      sql.append(localName.replace('$', '.'));
      sql.append(".");
    }
    sql.append(columnName);
  }

  // true when the column name already starts with the object prefix
  private final boolean isQualifiedBy(String qualifier, String localName, String columnName) {
    return qualifier != null ? columnName.startsWith(qualifier + ".") : columnName.startsWith(localName + ".");
  }

  public String toSql(Clause node) throws AdapterException {
    // Output is appended to whatever the buffer already holds, so without reset a second call
    // returns both conditions run together.
    node.accept(this);
    return sql.toString();
  }

  public void reset() {
    // setLength(0) empties the buffer but keeps its capacity for the next toSql.
    sql.setLength(0);
  }
}
