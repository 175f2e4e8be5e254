package io.pelvilin.equation.internal;

import java.util.concurrent.locks.ReentrantLock;

/** The lock that serialises access to the protocol stores. */
public class LockImpl extends ReentrantLock {
}
