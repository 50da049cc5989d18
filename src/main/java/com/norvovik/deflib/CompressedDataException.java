package com.norvovik.deflib;

public class CompressedDataException extends Exception {
}
