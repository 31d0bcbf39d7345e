/*
 * Carries a non-IO exception as the cause of an IOException.
 */
package com.melravo.http;

import java.io.IOException;

public class IOExceptionWrapper extends IOException {

    public IOExceptionWrapper(Throwable cause){
        super(cause);
    }
}
