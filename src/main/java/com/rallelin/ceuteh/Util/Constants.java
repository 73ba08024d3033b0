package com.rallelin.ceuteh.Util;

public class Constants {
    /** Tells the backend which app a request comes from. */
    public static final String IDENTIFIER = "com.rallelin.ceuteh";
}
