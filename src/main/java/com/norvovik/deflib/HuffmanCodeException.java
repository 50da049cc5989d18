package com.norvovik.deflib;

public class HuffmanCodeException extends Exception {
}
