package com.kt.olleh.inapp.net;

/** Stand-in for the olleh market library's base answer type (see com.kt.olleh.inapp.KTInAppActivity). */
public class Response {
}
