/* Stand-in for the platform (stubs/): the type of a column. */
package kd.bos.algo;

public enum DataType {
    IntegerType, LongType, StringType
}
