/* Stand-in for the platform (stubs/): the kind of a join. */
package kd.bos.algo;

public enum JoinType {
    INNER
}
