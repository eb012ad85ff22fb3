/*
 * Holds URLs for one picture in several sizes and picks one for the current device by Android's
 * screen size class. getSquareUrl chooses among the square variants and getUrl among medium and
 * large, and each returns original when the chosen variant is null.
 */
package ru.drasazo.ordermachine.model;

import android.content.Context;
import android.content.res.Configuration;

public class Photo {

    private String original;
    private String medium;
    private String large;
    private String smallSquare;
    private String mediumSquare;
    private String largeSquare;

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public String getSmallSquare() {
        return smallSquare;
    }

    public void setSmallSquare(String smallSquare) {
        this.smallSquare = smallSquare;
    }

    public String getMediumSquare() {
        return mediumSquare;
    }

    public void setMediumSquare(String mediumSquare) {
        this.mediumSquare = mediumSquare;
    }

    public String getLargeSquare() {
        return largeSquare;
    }

    public void setLargeSquare(String largeSquare) {
        this.largeSquare = largeSquare;
    }

    public String getSquareUrl(Context context) {
        String squareUrl;

        // The mask keeps only the size bits of screenLayout, so long-screen or layout-direction
        // flags in other bits do not change the case; SCREENLAYOUT_SIZE_LARGE |
        // SCREENLAYOUT_LONG_YES masks down to SCREENLAYOUT_SIZE_LARGE.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                squareUrl = smallSquare != null ? smallSquare : original;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                squareUrl = mediumSquare != null ? mediumSquare : original;

                break;
            // Large, extra-large and undefined sizes all land here and take largeSquare.
            default:
                squareUrl = largeSquare != null ? largeSquare : original;
                break;
        }

        return squareUrl;
    }

    public String getUrl(Context context) {
        String url;
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            // Small and normal screens share the medium variant; unlike getSquareUrl, this method
            // has no small variant.
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                url = medium != null ? medium : original;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                url = large != null ? large : original;
                break;
            // Extra-large and undefined sizes skip every variant and use original; if original is
            // also null, null is returned.
            default:
                url = original;
                break;
        }

        return url;
    }
}
