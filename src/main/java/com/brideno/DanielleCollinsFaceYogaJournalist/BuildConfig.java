package com.brideno.DanielleCollinsFaceYogaJournalist;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
