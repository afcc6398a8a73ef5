package com.brideno.core;

/** A tab that shows videos. */
public interface LVAVideosTabInterface
{
}
