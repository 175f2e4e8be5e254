package io.pelvilin.clientdata.call;

/** The call log (no calls are stored yet). */
public class CallData {
}
