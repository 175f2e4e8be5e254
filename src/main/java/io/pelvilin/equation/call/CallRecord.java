package io.pelvilin.equation.call;

public record CallRecord() {
}
