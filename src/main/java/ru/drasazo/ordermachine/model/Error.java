package ru.drasazo.ordermachine.model;

/**
 * The body of a refused API request: {"error": "..."}.
 */
public class Error {
    private String error;

    public String getError() {
        return error;
    }
}
