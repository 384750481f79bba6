package com.talvario.sdk.types;

import java.util.List;

/**
 * The summaries of every tag the SDK has seen.
 */
public class TagSummaries {
    public final List<TagSummary> tags;

    public TagSummaries(List<TagSummary> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "TagSummaries [tags=" + tags + "]";
    }
}
