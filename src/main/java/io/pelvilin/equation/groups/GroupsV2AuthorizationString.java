package io.pelvilin.equation.groups;

public record GroupsV2AuthorizationString(String value) {
}
