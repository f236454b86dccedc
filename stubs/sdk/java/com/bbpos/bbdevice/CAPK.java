/*
 * Stand-in for the card-reader SDK (not served by any registry): a plain device stand-in so the
 * program's code runs; it does not talk to hardware.
 */
package com.bbpos.bbdevice;

/**
 * A certification authority public key as stored in the reader; a plain holder of hex strings.
 */
public class CAPK {
    public String location;
    public String rid;
    public String index;
    public String exponent;
    public String modulus;
    public String checksum;

    @Override
    public String toString() {
        return "CAPK{location=" + location + ", rid=" + rid + ", index=" + index + "}";
    }
}
