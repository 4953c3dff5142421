// Stand-in for Google Play services base (com.google.android.gms.common.api.Scope): an OAuth scope
// named by its URI.
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)
