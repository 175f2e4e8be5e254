/*
 * Ties a group membership to one user key.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.user.UserKey;

public record MembershipRecord(UserKey userKey) {
}
