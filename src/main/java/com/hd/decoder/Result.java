package com.hd.decoder;

/**
 * A decoding result; only the native decoder builds it.
 */
public class Result {
}
