package io.pelvilin.equation.internal;

import java.util.concurrent.locks.ReentrantLock;

public class LockImpl extends ReentrantLock {
}
