package com.talvario.ixviria.types;

/**
 * Where the user opened the feedback email from; ContactUsByEmailFragment sends it with the
 * message.
 */
public enum FeedbackSource {
    HELP,
    TAG_INSTALL,
    RATING
}
