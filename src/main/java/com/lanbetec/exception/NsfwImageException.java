package com.lanbetec.exception;

/**
 * Thrown when the NSFW screening refuses an image.
 */
public class NsfwImageException extends RuntimeException {
    public NsfwImageException(String message) {
        super(message);
    }
}
