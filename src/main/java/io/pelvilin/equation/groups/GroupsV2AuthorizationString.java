package io.pelvilin.equation.groups;

/** The value of the Authorization header for a call to the groups service. */
public record GroupsV2AuthorizationString(String value) {
}
