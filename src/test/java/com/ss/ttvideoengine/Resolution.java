package com.ss.ttvideoengine;

/** Fake of the player SDK's resolution enum: the constants QualityLockHook looks up by name. */
public enum Resolution {
    Standard, High, H_High, SuperHigh, ExtremelyHigh
}
