/*
 * Walks a query expression tree as a visitor and turns each node into a BSON element for a MongoDB
 * query or aggregation stage. Callers use generate, which resets the state, and then read
 * getExpression and isValid. Every visit leaves its result in the shared expression field, and a
 * parent node reads that field right after visiting each child. Any node that cannot be translated
 * sets the result to null and usually clears valid. The nesting level passed to generate decides
 * how column names come out: "$"-prefixed references at levels 1 and 3, an "_id." prefix at level
 * 3, and no comparisons at all at levels 1 and 2.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.jdbc.mongodbbase.BsonTypeMap;
import com.ellefen.jdbc.mongodbbase.BsonValueUtil;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonArray;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonDouble;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonElement;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonObject;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.NullField;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.ObjectIdField;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.StringField;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.WireMessage;
import com.ellefen.mongodbcloud.adapter.query.AndGroup;
import com.ellefen.mongodbcloud.adapter.query.ColumnExpr;
import com.ellefen.mongodbcloud.adapter.query.ColumnNameExpr;
import com.ellefen.mongodbcloud.adapter.query.ComparisonExpr;
import com.ellefen.mongodbcloud.adapter.query.Expression;
import com.ellefen.mongodbcloud.adapter.query.ExpressionVisitor;
import com.ellefen.mongodbcloud.adapter.query.FunctionExpr;
import com.ellefen.mongodbcloud.adapter.query.InClauseExpr;
import com.ellefen.mongodbcloud.adapter.query.NotNullExpr;
import com.ellefen.mongodbcloud.adapter.query.OrGroup;
import com.ellefen.mongodbcloud.adapter.query.RawExpr;
import com.ellefen.mongodbcloud.adapter.query.UnsupportedExpr;
import com.ellefen.mongodbcloud.adapter.query.ValueSource;
import com.ellefen.mongodbcloud.sql.SqlException;
import com.ellefen.mongodbcloud.sql.types.SqlType;

import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MongoDbExpressionGenerator extends ExpressionVisitor
{
 	private static String revision = "$Revision: #17 $";
	private MongoDBSession columnContext = null;
		
	/**
	 * Single result slot shared by every visit method; a child visit overwrites it, so a parent
	 * must read it before visiting the next child.
	 */
	private BsonElement expression = null;
	
	/**
	 * Only MODE_FIRST and MODE_SECOND are tested by name; MODE_NONE, MODE_THIRD and MODE_FOURTH
	 * all take the same fallback branches in visitComparison and visitInClause.
	 */
	public static final int MODE_NONE		= 0;
	public static final int MODE_FIRST		= 1;
	public static final int MODE_SECOND		= 2;
	public static final int MODE_THIRD		= 3;
	public static final int MODE_FOURTH		= 4;
	
	private int nestingLevel = 0;
	/**
	 * Unlike expression, valid and nestingLevel, the mode is not reset by generate, so it carries
	 * over between calls until setMode is called again.
	 */
	private int mode = MODE_NONE;

	private boolean valid = false;
	StringBuilder buffer = null;
	
	public MongoDbExpressionGenerator(MongoDBSession context)
	{
		super();
		columnContext = context;
	}
	
	public void setMode(int inMode)
	{
		mode = inMode;
	}

	/**
	 * Children that give no expression are left out of the $and instead of failing it, so the list
	 * keys stay contiguous: with three children where the second fails, the entries are "0" and
	 * "1". If no child translates, the result is null.
	 */
	@Override
	public void visitAndGroup(AndGroup expr) throws SqlException {
		int index = 0;
		int elementIndex = 0;
		int n = expr.getCount();
		BsonArray andList = null;
		BsonObject element;
		
		for (index = 0; index < n; index++) {
			expr.get(index).accept(this);
			if (expression != null) {
				if (andList == null) {
					andList = new BsonArray("$and");
				}
				// Increment the element index.
				element = new BsonObject(Integer.toString(elementIndex++));
				element.addElement(expression);
				andList.addElement(element);
			}
		}

		expression = andList;
	}
	
	@Override
	public void visitOrGroup(OrGroup expr) throws SqlException {
		int index = 0;
		int elementIndex = 0;
		int n = expr.getCount();
		BsonArray orList = null;
		BsonObject element;
		
		for (index = 0; index < n; index++) {
			expr.get(index).accept(this);
			if (expression == null) {
				valid = false;
				return;
			}
			if (orList == null) {
				orList = new BsonArray("$or");
			}
			element = new BsonObject(Integer.toString(elementIndex++));
			element.addElement(expression);
			orList.addElement(element);
		}

		expression = orList;
	}

	@Override
	public void visitComparison(ComparisonExpr expr) throws SqlException
	{
		int operator;
		BsonElement result = null;

		Expression operand = null;
		MongoColumn column = null;
		FunctionExpr function = null;
		
		String fieldName = null;
		String elementName = null;
		
		SqlType driverType;
		Object value = null;
		
		try {
			// Comparisons are refused outright at levels 1 and 2.
			if (nestingLevel == 1 || nestingLevel == 2) {
				expression = null;
				valid = false;
				return;
			}
			
			// Left operand can be a column or a function.
			operand = expr.getLeft();
			operand.accept(this);
			if (expression == null) {
				valid = false;
				return;
			}
			// The key for the result is the name the operand's visit left behind, not the column
			// name read below.
			elementName = expression.getName();
			// Kind 35 marks a function operand.
			if (operand.getKind() == Expression.FUNCTION) {
				function = (FunctionExpr) operand;
				driverType = function.getType();
				fieldName = function.getName();
			}
			else {
				column = (MongoColumn) operand.getColumnRef().getColumn();
				driverType = column.getDataType();
				fieldName = column.getName();
				if (nestingLevel == 3) {
					elementName = "_id." + elementName;
				}
			}
			operator = expr.getOperator();
			// Operator 21 is equality.
			if (operator == 21) {
				// MODE_FIRST converts the value to the column's type, while MODE_SECOND keeps the
				// value source's own type for both the value and the BSON field type.
				if (mode == MODE_FIRST) { 
					value = expr.getValue(columnContext, driverType);
					result = WireMessage.createField(columnContext, elementName, driverType.jdbcType, value);
				}
				else if (mode == MODE_SECOND) {
					ValueSource source = expr.getValueSource();
					driverType = source.getType();
					value = source.getValue(columnContext, driverType);
					result = WireMessage.createField(columnContext, elementName, driverType.jdbcType, value);
				}
				else {
					ValueSource source = expr.getValueSource();
					// In the other modes a numeric literal has to match a field stored either as a
					// number or as a string. For 5 compared with a DOUBLE column, the string form
					// "5.0" becomes "5", giving {name: {$in: [5.0, "5"]}}.
					if (source.getType().isNumeric()) {
						// Match the value both as a double and as its string form.
						BsonObject element = new BsonObject(elementName);
						BsonArray inList = new BsonArray("$in");
						value = source.getValue(columnContext, SqlType.DOUBLE);
						inList.addElement(new BsonDouble("0", ((Double) value).doubleValue()));
						value = source.getValue(columnContext, SqlType.VARCHAR);
						
						// Drop a trailing ".0" from the string form for floating-point columns.
						if ((driverType == SqlType.DOUBLE || driverType == SqlType.FLOAT) && null != value) {
							String s = (String) value;
							int length = s.length();
							// The length check leaves a bare ".0" unchanged, while "0.0" becomes
							// "0".
							if (length > 2 && '0' == s.charAt(length-1) && '.' == s.charAt(length-2)) {
								value = s.substring(0, length-2);
							}
						}
						inList.addElement(WireMessage.createField(columnContext, "1", Types.VARCHAR, value));
						element.addElement(inList);
						result = element;
					}
					else {
						// Can search directly.
						value = expr.getValue(columnContext, driverType);
						result = WireMessage.createField(columnContext, elementName, driverType.jdbcType, value);
					}
				}
			} else {
				BsonObject left = new BsonObject(elementName);
				BsonElement right = null;
				Object mongoValue = null;
				String op = null;

				// Each non-equality operator code maps to one MongoDB comparison operator; any
				// other code makes the comparison untranslatable.
				switch (operator) {
					case 22:
						op = "$gte";
						break;
					case 23:
						op = "$gt";
						break;
					case 24: 
						op = "$lt";
						break;
					case 25:
						op = "$lte";
						break;
					case 26:
						if (nestingLevel == 4) {
							// Array members are not compared at nesting level 4.
							MongoColumn legacyCol = (MongoColumn) expr.getColumnRef().getColumn();
							if (legacyCol.isArrayMember()) {
								expression = null;
								valid = false;
								return;
							}
						}
						op = "$ne";
						break;
					default:
						expression = null;
						valid = false;
						return;
				}
				
				// As in the equality case, MODE_SECOND takes both the type and the value from the
				// value source instead of from the column.
				if (mode == MODE_SECOND) {
					ValueSource source = expr.getValueSource();
					driverType = source.getType();
					mongoValue = source.getValue(columnContext, driverType);
				}
				else {
					mongoValue = expr.getValue(columnContext, driverType);
				}
							
				right = WireMessage.createField(columnContext, op, driverType.jdbcType, mongoValue);
				// For $ne, and for $gt or $lt against a null value, a second "$ne: null" condition
				// is added so that documents whose field is null are not matched. For example, col
				// > NULL becomes {$and: [{col: {$gt: null}}, {col: {$ne: null}}]}.
				if ((operator == 26) || 
						(((mongoValue == null) && ((operator == 23) || (operator == 24))))) {
					BsonArray andList = new BsonArray("$and");
					BsonObject element0 = new BsonObject("0");
					BsonObject left0 = new BsonObject(elementName);
					left0.addElement(right);
					element0.addElement(left0);
					andList.addElement(element0);
					BsonObject element1 = new BsonObject("1");
					BsonObject left1= new BsonObject(elementName);
					BsonElement neNull = WireMessage.createField(columnContext, "$ne", driverType.jdbcType, null);
					
					left1.addElement(neNull);
					element1.addElement(left1);
					andList.addElement(element1);
					
					result = andList;
				}
				else {
					left.addElement(right);
					result = left;
				}
			}
			expression = result;
		}
		catch (Exception e) {
			expression = null;
			valid = false;
		}
	}
	
	@Override
	public void visitInClause(InClauseExpr expr) throws SqlException {
		try {
			int driverType;

			Expression operand = expr.getOperand();
			// The visit can clear valid, and the name it leaves keys the $in, as in visitComparison.
			operand.accept(this);
			
			MongoColumn column = (MongoColumn) operand.getColumnRef().getColumn();
			// Object and array columns give a null result but, unlike a failure, leave valid as it
			// was.
			if (column.getDefinition() == MongoDBDataType.OBJECT || column.getDefinition() == MongoDBDataType.ARRAY) {
				expression = null;
				return;
			}
			String elementName = (nestingLevel == 3 ? "_id." : "") + expression.getName();
			
	        // In MODE_SECOND each value's BSON type is read from the value itself and mapped to a
	        // JDBC type, so a mixed list keeps mixed types; the other modes convert every value to
	        // the column's type.
	        if (mode == MODE_SECOND) {
	            Object[] values = expr.getValues(columnContext);
	            BsonObject eq = new BsonObject(elementName);
	            BsonArray inList = new BsonArray("$in");
	            for (int j = 0; j < values.length; j++) {
	            	Object v = values[j];
	            	driverType = SqlType.toJdbcType(BsonTypeMap.toDriverType(BsonValueUtil.typeOf(v)));
	            	inList.addElement(WireMessage.createField(columnContext, Integer.toString(j), driverType, v));
	            }
	            eq.addElement(inList);
	            expression = eq;
	        } else {
	        	SqlType columnType = column.getDataType();
				driverType = columnType.jdbcType;
				Object[] values = expr.getValues(columnContext, columnType);
				BsonObject eq = new BsonObject(elementName);
				BsonArray inList = new BsonArray("$in");
				if (column.getName().equals("_id")) {        		
					BsonElement element = null;
					// k numbers the array entries, since an id can add two of them.
					int k = 0;
					for (int j = 0; j < values.length; j++) {
						// A null list member becomes a BSON null entry instead of going through
						// createField.
						if (null == values[j]) {
								element = new NullField(Integer.toString(k++));
						} else {
							// A VARCHAR made of exactly 24 hex digits is added twice, once as an
							// ObjectId and once as a string, which is why k runs ahead of j. For
							// ["<24 hex digits>", "abc"] the keys are 0 (ObjectId), 1 (string) and
							// 2 ("abc").
							String value = values[j].toString();
							// A 24-character string value is also matched as an ObjectId.
							if (Types.VARCHAR == driverType && value.length() == 24 && value.matches("^[0-9a-fA-F]+$")) {
								inList.addElement(new ObjectIdField(Integer.toString(k++), values[j].toString()));
							}
							element = WireMessage.createField(columnContext, Integer.toString(k++), driverType, values[j]);
						}
						inList.addElement(element);
					}
				} else {
			        for (int j = 0; j < values.length; j++) {				        	
		            	inList.addElement(WireMessage.createField(columnContext, Integer.toString(j), driverType, values[j]));
			        }
				}
		        eq.addElement(inList);
				expression = eq;
			}
		} catch (Exception ew) {
			// The failure is logged at CONFIG level through the session's log formatter, and only
			// when that formatter is enabled; the exception is not rethrown.
			if (this.columnContext.logFormatter.isEnabled())
			{
				final Logger mongoLogger = this.columnContext.logFormatter.logger;
				String msg = "Query Expression Generation Failed";
				this.columnContext.logFormatter.logMessage(msg);
				mongoLogger.logp
				(
					Level.CONFIG, 
					mongoLogger.getName(), 
					"MongoDBExpressionGenerator.visitInClause", 
					this.columnContext.logFormatter.toString(), 
					ew
				);
			}

			expression = null;
			valid = false;
		}
	}

	@Override
	public void visitNotNull(NotNullExpr expr) throws SqlException
	{
		expr.getOperand().accept(this);
		
		if (expression == null) {
			valid = false;
			return;
		}
		// Only a null field (type 10) can be turned into a $ne test.
		if (expression.getType() != BsonType.TYPE_NULL) {
			expression = null;
			valid = false;
			return;
		}
		BsonObject fieldValueObject = new BsonObject(expression.getName());
		BsonElement e = new NullField("$ne");
		fieldValueObject.addElement(e);
		expression = fieldValueObject;
	}
	
	@Override
	public void visitColumnName(ColumnNameExpr expr) throws SqlException
	{
		// Keeps only the operand's name and wraps it in a NullField, which visitNotNull can then
		// turn into a not-null test.
		expr.getOperand().accept(this);
		if (expression == null) {
			valid = false;
			return;
		}
		String columnName = expression.getName();
		if (nestingLevel == 3) {
			columnName = "_id." + columnName;
		}
		expression = new NullField(columnName);
	}
	
	@Override
	public void visitUnsupported(UnsupportedExpr expr) throws SqlException
	{
		expression = null;
		valid = false;
	}

	@Override
	public void visitUnsupportedExpr(RawExpr expr) throws SqlException
	{
		expression = null;
		valid = false;
	}
	
	@Override
	public void visitFunction(FunctionExpr expr) throws SqlException
	{
		BsonElement operand;
		BsonObject wireObject;
		Expression functionOperand = null;
		String key;
		String operatorName = null;
		int functionCode;
		
		// A no-op function cannot be translated, so it clears valid.
		if (expr.isNoop()) {
			expression = null;
			valid = false;
			return;
		}
		key = expr.getName();
		functionOperand = expr.getArgument();
		// At nesting level 3 the operand's expression is wrapped under the function's name.
		if (nestingLevel == 3) {
			if (functionOperand != null) {
				// Get the field referenced in the function call.
				functionOperand.accept(this);
			}
			wireObject = new BsonObject(key);
			wireObject.addElement(expression);
			expression = wireObject;
			return;
		}

		// The operand is visited only when the function has a subject; otherwise the expression
		// field still holds whatever the last visit left in it.
		if (expr.getSubject() != null) {
			// Evaluate the operand when the function has a subject.
			functionOperand.accept(this);
			if (expression == null) {
				valid = false;
				return;
			}
		}

		functionCode = expr.getFunctionCode();
		// Function codes without a mapped operator give a null result but leave valid unchanged.
		switch(functionCode) {
			case 71: 
			case 72: operatorName = "$sum"; break;
			case 73:
				// $min needs a server version number of at least 20302.
				if (columnContext.getReplicaSet().getServerVersionNumber() < 20302L) {
					expression = null;
					valid = false;
					return;
				}
				operatorName = "$min"; break;
				
			case 74: operatorName =  "$max"; break;
			case 75: operatorName =  "$avg"; break;
		}

		if (operatorName == null) {
			expression = null;
			return;
		}

		wireObject = new BsonObject(key);
		if (functionCode == 71) {
			// Function code 71 sums a constant 1 for each document.
			operand = new BsonDouble(operatorName, (double) 1);
		}
		else {
			// The aggregate refers to the field by the name the operand's visit left. For code 75
			// keyed "avg1" over a column named price, the result is {avg1: {$avg: "$price"}}.
			operand = new StringField(operatorName, "$" + expression.getName());			
		}
		wireObject.addElement(operand);
		expression = wireObject;
	}

	@Override
	public void visitColumn(ColumnExpr expr) throws SqlException
	{
		MongoColumn mongoColumn = (MongoColumn) expr.getColumnRef().getColumn();

		// Hidden columns clear valid, while object and array columns below only give a null
		// result.
		if (mongoColumn.isHidden()) {
			expression = null;
			valid = false;
			return;
		}
		
		if (mongoColumn.getDefinition() == MongoDBDataType.OBJECT || mongoColumn.getDefinition() == MongoDBDataType.ARRAY) {
			// Object and array columns produce no expression.
			expression = null;
			return;
		}
		
		String name = mongoColumn.getQualifiedName();

		
		// At levels 1 and 3 the element projects a field: it is keyed by the field name, or by the
		// column name when there is no field name, and its value is the "$"-prefixed qualified
		// name. For a qualified name "addr.city" with field name "city", the result is {city:
		// "$addr.city"}. At the other levels only the qualified name is used, as a key with a null
		// value.
		if ((nestingLevel == 1) || (nestingLevel == 3)) {
			name = "$" + name;
			expression = new StringField(null != mongoColumn.getFieldName() ? mongoColumn.getFieldName() : mongoColumn.getName(), name);
		}
		else {
			expression = new StringField(name, null);
		}
		return;
	}
					
	/**
	 * Resets the result and validity before each walk, so one generator can be reused for several
	 * expressions; the level stays set until the next call.
	 */
	public void generate(Expression expr, int level) throws SqlException {
		expression = null;
		valid = true;
		nestingLevel = level;
		expr.accept(this);
	}
	
	/**
	 * Null when the top-level node could not be translated or was skipped; check isValid as well,
	 * since a null result does not always clear valid.
	 */
	public BsonElement getExpression() {
		return expression;
	}

	public boolean isValid() {
		return valid;
	}
}
