package io.pelvilin.equation.model;

public record SendStickerRequest() {
}
