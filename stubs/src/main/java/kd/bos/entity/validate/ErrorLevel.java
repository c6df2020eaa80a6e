/* Stand-in for the platform (stubs/): the level of an error. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
