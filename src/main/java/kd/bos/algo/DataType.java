/*
 * Defines the base of the dataset field type system, where every concrete type has a shared static
 * instance and an integer ordinal that identifies it. Equality, hashing, value conversion and the
 * mapping to `java.sql.Types` all switch on that ordinal rather than on the Java class. The static
 * `convertValue` coerces arbitrary Java objects into the value class of a target type, parsing
 * strings through a fixed list of date patterns. `fromSqlType` and `toSqlType` translate between
 * JDBC type codes and these instances. Subclasses supply serialization, fixed size, SQL code and
 * Java class.
 */
package kd.bos.algo;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.DoubleType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.algo.datatype.UnknownType;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * DataType for algo dataset field.
 */
@SdkPublic
public abstract class DataType implements Serializable{
	
	private static final long serialVersionUID = 7577577815641844438L;

	/**
	 * The ordinals for concrete types run 0 to 9, while Any and Numeric sit apart at 100 and 200;
	 * `convertValue`, `toSqlType`, `equals` and `hashCode` all key on these numbers, so each type
	 * needs an ordinal no other type uses.
	 */
	public final static int BooleanTypeOrdinal=0;
	
	public final static int StringTypeOrdinal=1;
	
	public final static int IntegerTypeOrdinal=2;
	
	public final static int LongTypeOrdinal=3;
	
	public final static int DoubleTypeOrdinal=4;
	
	public final static int BigDecimalTypeOrdinal=5;
	
	public final static int DateTypeOrdinal=6;
	
	public final static int TimestampTypeOrdinal=7;
	
	public final static int NullTypeOrdinal=8;
	
	public final static int UnknownTypeOrdinal=9;
	
	public final static int AnyTypeOrdinal=100;
	
	/**
	 * No instance in this class carries this ordinal, yet `convertValue` has a case for it that
	 * only checks the value is a `Number`.
	 */
	public final static int NumericTypeOrdinal=200;

	///Type Instances///
	
	/**
	 * Boolean type.
	 */
	public final static BooleanType BooleanType=new BooleanType();
	
	/**
	 * String type.
	 */
	public final static StringType StringType=new StringType();
	
	/**
	 * Integer type.
	 */
	public final static IntegerType IntegerType=new IntegerType();
	
	/**
	 * Long type.
	 */
	public final static LongType LongType=new LongType();
	
	/**
	 * Double type , internal usage
	 */
	@SdkInternal
	public final static DoubleType DoubleType=new DoubleType();
	
	/**
	 * Big decimal type.
	 */
	public final static BigDecimalType BigDecimalType=new BigDecimalType();
	
	/**
	 * Date type.
	 */
	public final static DateType DateType=new DateType();
	
	/**
	 * Timestamp type.
	 */
	public final static TimestampType TimestampType=new TimestampType();
	
	/**
	 * Null type.
	 */
	public final static NullType NullType=new NullType();
	
	/**
	 * Unknown type , internal usage
	 */
	@SdkInternal
	public final static UnknownType UnknownType=new UnknownType();

	/**
	 * Any type.
	 */
	public final static AnyType AnyType=kd.bos.algo.datatype.AnyType.instance;
	
	/**
	 * The precision argument is not read; every call returns the shared `BigDecimalType` instance.
	 */
	public static BigDecimalType createBigDecimalType(int precision) {
	    return BigDecimalType;
	}
	
	/**
	 * Precision and scale are not read; the result is the same shared `BigDecimalType` instance as
	 * the one-argument overload returns.
	 */
	public static BigDecimalType createBigDecimalType(int precision, int scale) {
        return BigDecimalType;
    }
	
	///End Type Instances///
	
	
	
	///Class implementations///
	protected final String name;
	
	//DataTypes have deterministic ordinals
	public final int ordinal;
	
	/**
	 * Passing a null name makes the two-argument constructor fall back to the class's simple name.
	 */
	protected DataType(int ordinal) {
		this(ordinal,null);
	}
	
	protected DataType(int ordinal, String name){
		this.ordinal=ordinal;
		// Example: an `IntegerType` built without a name is named "IntegerType", and that string
		// is what `getName`, `getSql`, `toString` and the conversion error message show.
		if (name==null)
			name=this.getClass().getSimpleName();
		this.name = name;
	}
	
	/**
	 * Get type name.
	 */
	public String getName(){
		return this.name;
	}
	
	/**
	 * Get type sql name.
	 */
	public String getSql(){
		// In this class the SQL name is the type name itself, so it matches `getName` unless a
		// subclass overrides it.
		return this.name;
	}
	
	/**
	 * Get type name.
	 */
	@Override
	public String toString(){
		return this.name;
	}
	
	/**
	 * The base estimate is zero bytes for any value; only a subclass override gives a real figure.
	 */
	@SdkInternal
	public int guessHeapSize(Object value){
	    return 0;
	}

	/**
	 * Fixed size of a value of this type, used for serialization and estimating memory size.
	 * @return fixed size, zero if variable-length.
	 */
	@SdkInternal
	public abstract int getFixedSize();

	/**
	 * Return java.sql.Type
	 * @return java.sql.Type
	 */
	public abstract int getSqlType();

	/**
	 * Return the java.lang.Class used for this datatype.
	 * @return java class
	 */
	public abstract Class<?> getJavaType();

	/**
	 * Check whether values of another type are accepted by this type.
	 * @param other Checking datatype.
	 */
	public abstract boolean acceptsType(DataType other);

	/**
	 * Serialization method for a value of this datatype.
	 * @param value
	 * @param dout
	 * @throws IOException
	 */
	public abstract void write(Object value,DataOutputStream dout) throws IOException;

	/**
	 * Deserialization method for a value of this datatype.
	 * @param din
	 * @throws IOException
	 */
	public abstract Object read(DataInputStream din) throws IOException;
	
	/**
	 * Serialization method for a value of this datatype.
	 * @param value
	 * @param dout
	 * @throws IOException
	 */
	public abstract void write(Object value,DataOutput dout) throws IOException;

	/**
	 * Deserialization method for a value of this datatype.
	 * @param din
	 * @throws IOException
	 */
	public abstract Object read(DataInput din) throws IOException;
	
	/**
	 * Convert a java object to the java obj of this type.
	 * 
	 * <p>Map the datatype class to the java class:</p>
	 * <ul>
	 * <li>BooleanType-&gt;java.lang.Boolean.class</li>
	 * <li>StringType-&gt;java.lang.String.class</li>
	 * <li>IntegerType-&gt;java.lang.Integer.class</li>
	 * <li>LongType-&gt;java.lang.Long.class</li>
	 * <li>DoubleType-&gt;java.lang.Double.class</li>
	 * <li>BigDecimalType-&gt;java.lang.BigDecimal.class</li>
	 * <li>DateType-&gt;java.util.Date.class</li>
	 * <li>TimestampType-&gt;java.sql.Timestamp.class</li>
	 * <li>UnknownType-&gt;value</li>
	 * </ul>
	 * @param value
	 */
	public Object convertValue(Object value){
	    // Delegates to the static overload with this instance as the target type.
	    return convertValue(this, value);
	}
	
	/**
	 * Convert a java object to the java obj of a datatype.
	 * @param dataType target datatype
	 * @param value value to convert
	 */
	public static Object convertValue(DataType dataType, Object value) {
        // The try wraps every branch, so `NumberFormatException` from the `valueOf` calls and the
        // `AlgoException`s thrown below are all rethrown as one `AlgoException` reading "Can't
        // cast <value> to <type name>".
        try{

            // Null passes through unchanged for every target type, so the `value.toString()` in
            // the catch never sees null.
            if (value == null)
                return null;

            // Ordinals with no case here (Null, Unknown, Any) fall through to the final return and
            // keep the value as given.
            switch (dataType.ordinal){
            case BooleanTypeOrdinal:
                if (value instanceof Boolean)
                    return value;
                // A string yields true for "true" in any letter case or for exactly "1"; anything
                // else, such as "0" or "yes", yields false rather than an error.
                if (value instanceof String)
                    return Boolean.parseBoolean((String)value) || "1".equals(value);
                // `BigDecimal` is tested with `signum` so 0.00 is false; other numbers go through
                // `doubleValue`, so 0.5 is true.
                if (value instanceof Number)
                    return value instanceof BigDecimal ? ((BigDecimal)value).signum() != 0 : ((Number)value).doubleValue() != 0;
                throw new AlgoException("Can't not convert value to Boolean: " + value);
            case StringTypeOrdinal:
                if (value instanceof String)
                    return value;
                // Any non-string is rendered with `toString`, e.g. an `Integer` 42 becomes "42".
                return value.toString();
            case IntegerTypeOrdinal:
                if (value instanceof Integer)
                    return value;
                // `intValue` narrows without a check: 3.9 becomes 3 and the `Long` 4294967296
                // becomes 0.
                if (value instanceof Number)
                    return ((Number)value).intValue();
                // Non-numbers are parsed from their text, so "12" gives 12 while "12.5" throws and
                // is rewrapped by the catch.
                return Integer.valueOf(value.toString());
            case LongTypeOrdinal:
                if (value instanceof Long)
                    return value;
                // `longValue` truncates fractions, e.g. 7.8 becomes 7.
                if (value instanceof Number)
                    return ((Number)value).longValue();
                return Long.valueOf(value.toString());
            case DoubleTypeOrdinal:
                if (value instanceof Double)
                    return value;
                // Any other `Number` widens through `doubleValue`, which can round a large long or
                // a precise `BigDecimal`.
                if (value instanceof Number)
                    return ((Number)value).doubleValue();
                return Double.valueOf(value.toString());
            case BigDecimalTypeOrdinal:
                if (value instanceof BigDecimal)
                    return value;
                // `Long` and `Integer` convert exactly; a `Double` goes through
                // `BigDecimal.valueOf`, which uses the double's decimal string, so 0.1 stays 0.1
                // instead of its binary expansion.
                if (value instanceof Long)
                    return BigDecimal.valueOf((Long)value);
                if (value instanceof Integer)
                    return BigDecimal.valueOf((Integer)value);
                if (value instanceof Double)
                    return BigDecimal.valueOf((Double)value);
                // Other numbers and strings go through their text, so a non-numeric string throws
                // `NumberFormatException` and is rewrapped.
                return new BigDecimal(value.toString());
            case DateTypeOrdinal:
                // A `java.sql.Timestamp` is a `Date` and so is returned here unchanged.
                if (value instanceof Date)
                    return value;
                // A `Calendar` converts to the `Date` for its instant.
                if (value instanceof Calendar)
                    return ((Calendar)value).getTime();
                // Strings are tried against the patterns in `getDateFormats`; when none matches,
                // `toDate` returns null and the conversion fails.
                if (value instanceof String){
                    Date date = toDate((String)value);
                    if (date == null)
                        throw new AlgoException("Can't not convert value to Date:" + value);
                    return date;
                }
                throw new AlgoException("Can't not convert value to Date:" + value);
            case TimestampTypeOrdinal:
                // This check must stay before the `Date` branch, because a `Timestamp` is also a
                // `Date` and would otherwise be copied.
                if (value instanceof Timestamp)
                    return value;
                if (value instanceof String){
                    Date date = toDate((String)value);
                    if (date == null)
                        throw new AlgoException("Can't not convert value to Timestamp:" + value);
                    return new Timestamp(date.getTime());
                }
                // A plain `Date` or `Calendar` keeps its millisecond instant in a new `Timestamp`.
                if (value instanceof Date)
                    return new Timestamp(((Date)value).getTime());
                if (value instanceof Calendar)
                    return new Timestamp(((Calendar)value).getTimeInMillis());
                throw new AlgoException("Can't not convert value to Timestamp:" + value);
            case NumericTypeOrdinal:
                // Numeric only checks that the value is a `Number` and returns it unconverted.
                if (value instanceof Number == false)
                    throw new AlgoException("Can't not convert value to Numeric:" + value);
                return value;
            }

            // Reached for Null, Unknown, Any and any ordinal without a case.
            return value;
        }
        catch(Exception ex){
            throw new AlgoException(ex, "Can't cast %s to %s", value.toString(), dataType.name);
        }
    }

    /** java.sql.date/timestamp toString format **/
    private static SimpleDateFormat[] getDateFormats(){
        // A fresh array is built on each call, because `SimpleDateFormat` keeps mutable parse
        // state and is not thread-safe. Patterns with a time part come first: `parse(String)`
        // accepts a matching prefix, so a date-only pattern tried first would silently drop the
        // time.
        return new SimpleDateFormat[]{
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd"),
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
            new SimpleDateFormat("yyyy/MM/dd")
        };
    }

    /**
     * Returns the first successful parse in pattern order, using the default time zone, or null
     * when every pattern fails.
     */
    private static Date toDate(String v){
        if (v == null)
            return null;
        SimpleDateFormat[] dateFormats = getDateFormats();
        for(int i = 0; i<dateFormats.length ; i++){
            try {
                return dateFormats[i].parse(v);
            }
            catch (ParseException e) {
                continue;
            }
        }
        return null;
    }
	
	/**
	 * The base class reports a concrete type; a subclass may override this.
	 */
	public boolean isAbstract(){
	    return false;
	}
	
	/**
	 * TINYINT and SMALLINT widen to `IntegerType`. FLOAT and DOUBLE give `DoubleType`, while REAL,
	 * NUMERIC and DECIMAL give `BigDecimalType`.
	 */
	public static DataType fromSqlType(int sqlType){
		switch (sqlType){
		case Types.TINYINT: return IntegerType;
		case Types.SMALLINT: return IntegerType;
		case Types.INTEGER: return IntegerType;
		case Types.BIGINT: return LongType;
		case Types.FLOAT: return DoubleType;
		case Types.REAL: return BigDecimalType;
		case Types.DOUBLE:return DoubleType;
		case Types.NUMERIC: return BigDecimalType;
		case Types.DECIMAL: return BigDecimalType;
		
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NVARCHAR:
		case Types.NCHAR:
			return StringType;
		
		case Types.NULL: return NullType;
		
		case Types.BOOLEAN: return BooleanType;
		
		case Types.DATE: return DateType;
		case Types.TIMESTAMP:return TimestampType;
		
		// Large character types map to `StringType` like the short ones.
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
			return StringType;
		
		// These binary, structured and time-of-day codes throw the same error as the default
		// branch.
		case Types.ARRAY: 
		case Types.BINARY: 
		case Types.BLOB: 
		case Types.DATALINK: 
		case Types.DISTINCT: 
		case Types.JAVA_OBJECT: 
		case Types.LONGVARBINARY: 
		case Types.OTHER: 
		case Types.REF: 
		case Types.ROWID: 
		case Types.SQLXML: 
		case Types.STRUCT: 
		case Types.TIME: 
		case Types.TIME_WITH_TIMEZONE: 
		case Types.TIMESTAMP_WITH_TIMEZONE:
		case Types.VARBINARY:
		
			throw new AlgoException("Unsupported sqlType: " + sqlType);
			
		default:
			throw new AlgoException("Unsupported sqlType: " + sqlType);
		}
	}
	
	/**
	 * Only ordinals 0 to 7 have a code, so Null, Unknown, Any and Numeric throw. The mapping is
	 * not the inverse of `fromSqlType`: REAL maps to `BigDecimalType`, which maps back to NUMERIC.
	 */
	public static int toSqlType(DataType dataType){
		switch (dataType.ordinal) {
            case BooleanTypeOrdinal: 
                return Types.BOOLEAN;
            case StringTypeOrdinal: 
                return Types.VARCHAR;
            case IntegerTypeOrdinal: 
                return Types.INTEGER;
            case LongTypeOrdinal: 
                return Types.BIGINT;
            case DoubleTypeOrdinal: 
                return Types.DOUBLE;
            case BigDecimalTypeOrdinal: 
                return Types.NUMERIC;
            case DateTypeOrdinal: 
                return Types.DATE;
            case TimestampTypeOrdinal: 
                return Types.TIMESTAMP;
            default:
                throw new AlgoException("Not support dataType:" + dataType.getName());
		}
	}
	
	/**
	 * Equality ignores the name and class, so any two instances with the same ordinal are equal;
	 * `hashCode` returns that ordinal to stay consistent.
	 */
	@Override
	public boolean equals(Object x){
		return x instanceof DataType && ((DataType)x).ordinal==this.ordinal;
	}
	
	@Override
	public int hashCode(){
		return ordinal;
	}
	
	///End Class implementations///
}
