package com.mobileap.utils;

/**
 * A pair of ints: a card (suit s, rank r) or a point on the screen (x in s, y in r).
 */
public final class Card {

    public int s;
    public int r;

    private Card(int s, int r) {
        this.s = s;
        this.r = r;
    }

    public static Card card(int s, int r) {
        return new Card(s, r);
    }
}
