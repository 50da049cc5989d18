package com.norvovik.io;

public class EmptyStackException extends RuntimeException {
}
