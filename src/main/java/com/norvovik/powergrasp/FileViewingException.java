package com.norvovik.powergrasp;

public class FileViewingException extends Exception {
}
