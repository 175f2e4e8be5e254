package io.pelvilin.clientdata.badge;

/** Badges of users (none are stored yet). */
public class BadgeData {
}
