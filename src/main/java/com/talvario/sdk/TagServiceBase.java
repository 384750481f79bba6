package com.talvario.sdk;

/**
 * Base of the SDK's tag services, which run on their own handler thread and are reached through
 * a shared instance.
 */
public abstract class TagServiceBase {
}
