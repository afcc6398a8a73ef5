package com.brideno.core;

/** A tab that sells its videos through in-app purchases. */
public interface LVATabWithIAPInterface
{
}
