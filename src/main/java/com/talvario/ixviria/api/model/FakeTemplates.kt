/*
 * Wraps an optional, mutable list of template strings that is null by default.
 */
package com.talvario.ixviria.api.model

data class FakeTemplates (var results:ArrayList<String>?=null)
