package io.pelvilin.equation.model;

public class Call {
}
