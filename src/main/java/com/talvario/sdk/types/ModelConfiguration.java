package com.talvario.sdk.types;

/**
 * App-specific settings of a Model.
 */
public class ModelConfiguration {
}
