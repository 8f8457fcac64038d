/*
 * A checked exception that only carries its cause, as InstagramApi does with a
 * MalformedURLException.
 */
package com.quadetra.sibroid.instaAPI;

/**
 * Thrown when a request can't be made, for example when its address can't be formed.
 */
public class InstaApiException extends Exception {

    public InstaApiException(Throwable cause) {
        super(cause);
    }
}
