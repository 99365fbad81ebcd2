package org.apache.thrift.nelo;

/**
 * A Thrift enum: each constant has the integer value that travels on the wire.
 */
public interface TEnum {
    public int getValue();
}
