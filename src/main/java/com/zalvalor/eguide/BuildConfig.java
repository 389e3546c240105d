package com.zalvalor.eguide;

/**
 * Build settings, as Android's build generates them.
 */
public final class BuildConfig {
    /** The institution groups this build is limited to; null offers every group. */
    public static final String[] INSTITUTION_GROUP_SLUGS = null;
}
