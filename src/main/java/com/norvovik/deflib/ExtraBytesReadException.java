package com.norvovik.deflib;

public class ExtraBytesReadException extends Exception {
}
