/*
 * Immutable request that carries a single tag string.
 */
package com.talvario.sdk.types;

/**
 * Its toString labels the output "TaskCompleted" and prints the tag in quotes.
 */
public class RemoteTaskRequest {
    public final String tag;

    public RemoteTaskRequest(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "TaskCompleted{" +
                "tag='" + tag + '\'' +
                '}';
    }
}
