package com.garlezo.app;

public final class BuildConfig {
}
